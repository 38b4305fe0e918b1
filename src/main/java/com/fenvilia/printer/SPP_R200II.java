package com.fenvilia.printer;

import com.fenvilia.services.posprinter.POSPrinterProperties;

/**
 * SPP-R200, SPP-R200II and SPP-R200III: 2-inch mobile printers, 384 dots a line.
 */
public class SPP_R200II extends Printer {
	protected final String productName;

	public SPP_R200II(String productName, POSPrinterProperties properties, String codePage, String deviceName) {
		super(properties, codePage, deviceName, 384);
		this.productName = productName;
	}
}
