package com.fenvilia.printer;

import com.fenvilia.services.posprinter.POSPrinterProperties;

/**
 * SPP-R210: 2-inch mobile printer, 384 dots a line.
 */
public class SPP_R210 extends Printer {
	public SPP_R210(POSPrinterProperties properties, String codePage, String deviceName) {
		super(properties, codePage, deviceName, 384);
	}
}
