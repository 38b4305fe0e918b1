package com.fenvilia.printer;

import com.fenvilia.services.posprinter.POSPrinterProperties;

/**
 * SPP-R410: 4-inch mobile printer, 832 dots a line.
 */
public class SPP_R410 extends Printer {
	public SPP_R410(POSPrinterProperties properties, String codePage, String deviceName) {
		super(properties, codePage, deviceName, 832);
	}
}
