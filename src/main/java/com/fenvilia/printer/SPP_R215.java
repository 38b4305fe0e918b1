package com.fenvilia.printer;

import com.fenvilia.services.posprinter.POSPrinterProperties;

/**
 * SPP-R215: 2-inch mobile printer, 384 dots a line.
 */
public class SPP_R215 extends Printer {
	public SPP_R215(POSPrinterProperties properties, String codePage, String deviceName) {
		super(properties, codePage, deviceName, 384);
	}
}
