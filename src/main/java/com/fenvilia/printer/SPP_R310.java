package com.fenvilia.printer;

import com.fenvilia.services.posprinter.POSPrinterProperties;

/**
 * SPP-R310: 3-inch mobile printer, 576 dots a line.
 */
public class SPP_R310 extends Printer {
	public SPP_R310(POSPrinterProperties properties, String codePage, String deviceName) {
		super(properties, codePage, deviceName, 576);
	}
}
