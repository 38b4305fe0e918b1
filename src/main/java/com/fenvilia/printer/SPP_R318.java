package com.fenvilia.printer;

import com.fenvilia.services.posprinter.POSPrinterProperties;

/**
 * SPP-R318: 3-inch mobile printer, 576 dots a line.
 */
public class SPP_R318 extends Printer {
	public SPP_R318(POSPrinterProperties properties, String codePage, String deviceName) {
		super(properties, codePage, deviceName, 576);
	}
}
