package com.fenvilia.printer;

import com.fenvilia.services.posprinter.POSPrinterProperties;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * A printer that reports its text encoding: type 1 prints UTF-8 text, any other type the code
 * page.
 */
public class UnicodePOSPrinter extends Printer {
	private byte encodingType;

	public UnicodePOSPrinter(POSPrinterProperties properties, String codePage, String deviceName, int lineWidth) {
		super(properties, codePage, deviceName, lineWidth);
	}

	public void setEncodingType(byte encodingType) {
		this.encodingType = encodingType;
	}

	@Override
	protected Charset getTextCharset() {
		return encodingType == 1 ? StandardCharsets.UTF_8 : super.getTextCharset();
	}
}
