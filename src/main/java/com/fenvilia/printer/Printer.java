package com.fenvilia.printer;

import android.graphics.Bitmap;

import com.fenvilia.printer.builder.BarCodeBuilder;
import com.fenvilia.printer.builder.BitmapBuilder;
import com.fenvilia.printer.builder.CxImageFactory;
import com.fenvilia.services.posprinter.POSPrinterProperties;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import jpos.POSPrinter;
import jpos.POSPrinterConst;

/**
 * Turns the service's print calls into the printer's ESC/POS commands. A printer has a line width
 * in dots and encodes text in its code page.
 */
public class Printer implements PrinterCommand {
	/** Code page number to ESC t table number. */
	private static final Map<Integer, Integer> CODE_TABLES = new HashMap<>();

	static {
		int[][] tables = {{437, 0}, {850, 2}, {860, 3}, {863, 4}, {865, 5}, {1252, 16}, {866, 17}, {852, 18},
				{858, 19}, {1250, 45}, {1251, 46}, {1253, 47}, {1254, 48}, {1255, 49}, {1256, 50}, {1257, 51}, {1258, 52}};
		for (int[] table : tables) {
			CODE_TABLES.put(table[0], table[1]);
		}
	}

	protected final POSPrinterProperties properties;
	protected final String deviceName;
	protected final int lineWidth;
	private Charset charset;

	/**
	 * @param codePage  the code page ID, such as "WPC1253" or the printer's reply "_WPC1253\0"
	 * @param lineWidth dots per line: 384 for 2-inch, 576 for 3-inch and 832 for 4-inch paper
	 */
	public Printer(POSPrinterProperties properties, String codePage, String deviceName, int lineWidth) {
		this.properties = properties;
		this.deviceName = deviceName;
		this.lineWidth = lineWidth;
		properties.setRecLineWidth(lineWidth);
		this.charset = toCharset(codePage);
	}

	/**
	 * "WPC1253" is windows-1253 and "PC437" Cp437; other names are taken as Java charset names,
	 * and an unknown one keeps bytes 0-255 as they are (ISO-8859-1).
	 */
	static Charset toCharset(String codePage) {
		String name = codePage == null ? "" : codePage.replaceAll("[^A-Za-z0-9-]", "");
		if (name.startsWith("WPC")) {
			name = "windows-" + name.substring(3);
		} else if (name.startsWith("PC")) {
			name = "Cp" + name.substring(2);
		}
		try {
			return Charset.forName(name);
		} catch (IllegalArgumentException e) {
			return Charset.forName("ISO-8859-1");
		}
	}

	protected Charset getTextCharset() {
		return charset;
	}

	/**
	 * Encodes text, turning UnifiedPOS escape sequences (ESC | ... ending in an uppercase letter)
	 * into commands: lA/cA/rA alignment, bC bold, uC and #uC underline, 1C-4C character size, N
	 * normal, #P and #fP cut, #lF feed lines; a '!' before the code turns bold or underline off.
	 * Other sequences are dropped.
	 */
	public byte[] getNormalData(String data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		StringBuilder text = new StringBuilder();
		int i = 0;
		while (i < data.length()) {
			if (data.charAt(i) == ESC && i + 1 < data.length() && data.charAt(i + 1) == '|') {
				out.writeBytes(text.toString().getBytes(getTextCharset()));
				text.setLength(0);
				int end = i + 2;
				while (end < data.length() && (data.charAt(end) < 'A' || data.charAt(end) > 'Z')) {
					end++;
				}
				if (end < data.length()) {
					writeEscapeSequence(data.substring(i + 2, end), data.charAt(end), out);
				}
				i = end + 1;
			} else {
				text.append(data.charAt(i++));
			}
		}
		out.writeBytes(text.toString().getBytes(getTextCharset()));
		return out.toByteArray();
	}

	private void writeEscapeSequence(String parameters, char code, ByteArrayOutputStream out) {
		boolean off = parameters.startsWith("!");
		String rest = off ? parameters.substring(1) : parameters;
		int digits = 0;
		while (digits < rest.length() && Character.isDigit(rest.charAt(digits))) {
			digits++;
		}
		int number = digits > 0 ? Integer.parseInt(rest.substring(0, digits)) : -1;
		String letters = rest.substring(digits);
		switch (code) {
			case 'A':
				out.writeBytes(letters.equals("c") ? CENTER_ALIGNMENT : letters.equals("r") ? RIGHT_ALIGNMENT : LEFT_ALIGNMENT);
				break;
			case 'C':
				if (letters.equals("b")) {
					out.writeBytes(off ? TURN_EMPHASIZED_MODE_OFF : TURN_EMPHASIZED_MODE_ON);
				} else if (letters.equals("u")) {
					out.writeBytes(off || number == 0 ? TURN_UNDERLINE_MODE_OFF
							: number >= 2 ? TURN_UNDERLINE_MODE_ON_2DOT_THICK : TURN_UNDERLINE_MODE_ON_1DOT_THICK);
				} else if (letters.isEmpty() && number >= 1 && number <= 4) {
					out.writeBytes(SELECT_CHARACTER_SIZE);
					out.write(new int[]{0x00, 0x10, 0x01, 0x11}[number - 1]);
				}
				break;
			case 'N':
				out.writeBytes(TURN_EMPHASIZED_MODE_OFF);
				out.writeBytes(TURN_UNDERLINE_MODE_OFF);
				out.writeBytes(SELECT_CHARACTER_SIZE);
				out.write(0);
				break;
			case 'P':
				out.writeBytes(getCutPaperData(number < 0 ? POSPrinterConst.PTR_CP_FULLCUT : number));
				break;
			case 'F':
				if (letters.equals("l")) {
					out.writeBytes(PRINT_AND_FEED_LINES);
					out.write(number < 0 ? 1 : Math.min(number, 255));
				}
				break;
			default:
				break;
		}
	}

	public byte[] getBarCodeData(String data, int symbology, int height, int width, int alignment, int textPosition) {
		return BarCodeBuilder.getBarCodeData(data, symbology, height, width, alignment, textPosition);
	}

	/**
	 * stat 1 sends the image compressed; subst is the black threshold in percent (0 takes 50).
	 */
	public byte[] getBitmapData(String fileName, int width, int alignment, byte stat, byte subst) {
		return BitmapBuilder.getBitmapData(fileName, width, alignment, lineWidth, stat != 0, threshold(subst));
	}

	public byte[] getBitmapData(Bitmap bitmap, int width, int alignment, byte stat, byte subst) {
		return BitmapBuilder.getBitmapData(bitmap, width, alignment, lineWidth, stat != 0, threshold(subst));
	}

	public byte[] getBitmapData(String fileName, int width, int alignment, POSPrinter.BitmapOptions options) {
		return CxImageFactory.decode(fileName, width < 0 || width > lineWidth ? lineWidth : width, alignment, options);
	}

	private static int threshold(byte subst) {
		return subst == 0 ? 50 : subst & 0xFF;
	}

	/**
	 * Selects the code table of a code page number such as 1253 and encodes text in it from then
	 * on; null for a code page the printer lacks.
	 */
	public byte[] getCharacterSetData(int characterSet) {
		Integer table = CODE_TABLES.get(characterSet);
		if (table == null) {
			return null;
		}
		charset = toCharset((characterSet >= 1250 && characterSet <= 1258 ? "WPC" : "PC") + characterSet);
		return new byte[]{ESC, 't', table.byteValue()};
	}

	public byte[] getClearPrintAreaData() {
		return CANCEL_PRINT_DATA_IN_PAGE_MODE;
	}

	/**
	 * 100 percent or more is a full cut, less a partial one.
	 */
	public byte[] getCutPaperData(int percentage) {
		return percentage >= POSPrinterConst.PTR_CP_FULLCUT ? FEED_AND_FULL_CUT : FEED_AND_PARTIAL_CUT;
	}

	public byte[] getMarkFeedData(int type) {
		return FEED_MARKED_PAPER;
	}

	/**
	 * control: 1 enters page mode (with PageModePrintArea, when set), 2 prints the page and keeps
	 * it, 3 prints it and returns to standard mode, 4 cancels it; null for any other value.
	 */
	public byte[] getPageModePrintData(int control) {
		switch (control) {
			case POSPrinterConst.PTR_PM_PAGE_MODE:
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				out.writeBytes(SELECT_PAGE_MODE);
				String area = properties.getPageModePrintArea();
				if (area != null && area.split(",").length == 4) {
					out.writeBytes(SET_PRINT_AREA_IN_PAGE_MODE);
					for (String value : area.split(",")) {
						int dots = Integer.parseInt(value.trim());
						out.write(dots % 256);
						out.write(dots / 256);
					}
				}
				return out.toByteArray();
			case POSPrinterConst.PTR_PM_PRINT_SAVE:
				return PRINT_DATA_IN_PAGE_MODE;
			case POSPrinterConst.PTR_PM_NORMAL:
				return PRINT_AND_RETURN_TO_STANDARD_MODE;
			case POSPrinterConst.PTR_PM_CANCEL:
				return CANCEL_PRINT_DATA_IN_PAGE_MODE;
			default:
				return null;
		}
	}

	public byte[] getSelfTestData() {
		return EXECUTE_TEST_PRINT;
	}

	/**
	 * A solid line as a raster image one line wide: direction 1 runs it across the paper (size
	 * dots long, interline dots thick), 2 down the paper (size dots long, interline dots wide).
	 * It starts origin dots from the left edge, or from the right edge when orientation is not 0.
	 */
	public byte[] printLine(int direction, int orientation, int origin, int size, int interline) {
		int across = direction == 2 ? interline : size;
		int rows = direction == 2 ? size : interline;
		int start = orientation == 0 ? origin : lineWidth - origin - across;
		if (across <= 0 || rows <= 0 || start < 0 || start + across > lineWidth) {
			throw new IllegalArgumentException("The line does not fit the paper");
		}
		int bytesPerRow = lineWidth / 8;
		byte[] command = new byte[PRINT_RASTER_BIT_IMAGE_NORMAL.length + 4 + bytesPerRow * rows];
		System.arraycopy(PRINT_RASTER_BIT_IMAGE_NORMAL, 0, command, 0, PRINT_RASTER_BIT_IMAGE_NORMAL.length);
		int header = PRINT_RASTER_BIT_IMAGE_NORMAL.length;
		command[header] = (byte) (bytesPerRow % 256);
		command[header + 1] = (byte) (bytesPerRow / 256);
		command[header + 2] = (byte) (rows % 256);
		command[header + 3] = (byte) (rows / 256);
		for (int row = 0; row < rows; row++) {
			for (int x = start; x < start + across; x++) {
				command[header + 4 + row * bytesPerRow + x / 8] |= (byte) (0x80 >> (x % 8));
			}
		}
		return command;
	}
}
