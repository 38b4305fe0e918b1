package com.fenvilia.printer;

import com.fenvilia.services.posprinter.POSPrinterProperties;

/**
 * SPP-R220: 2-inch mobile printer, 384 dots a line.
 */
public class SPP_R220 extends Printer {
	public SPP_R220(POSPrinterProperties properties, String codePage, String deviceName) {
		super(properties, codePage, deviceName, 384);
	}
}
