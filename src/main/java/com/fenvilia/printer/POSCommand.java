package com.fenvilia.printer;

/**
 * Commands of the desktop POS printers.
 */
public interface POSCommand {
	/** GS I n: the reply is one byte, 0 for the code page and 1 for UTF-8 text. */
	byte[] TRANSMIT_PRINTER_ID_ENCODING_TYPE = {PrinterCommand.GS, 'I', 113};
}
