package com.fenvilia.printer;

/**
 * ESC/POS commands of the printers. Where a builder sizes its buffer from one member of a group
 * (alignment, HRI position, HRI font, character font, symbology), every member of that group has
 * the same length. The ID queries, the code page query and the automatic status frame are this
 * printer family's own.
 */
public interface PrinterCommand {
	byte ESC = 0x1B;
	byte GS = 0x1D;

	byte[] LEFT_ALIGNMENT = {ESC, 'a', 0};
	byte[] CENTER_ALIGNMENT = {ESC, 'a', 1};
	byte[] RIGHT_ALIGNMENT = {ESC, 'a', 2};

	byte[] SELECT_CHARACTER_FONT_A = {ESC, 'M', 0};
	byte[] SELECT_CHARACTER_FONT_B = {ESC, 'M', 1};
	byte[] SELECT_CHARACTER_FONT_C = {ESC, 'M', 2};
	/** GS ! n: the size byte follows (high nibble width, low nibble height). */
	byte[] SELECT_CHARACTER_SIZE = {GS, '!'};
	byte[] TURN_UNDERLINE_MODE_OFF = {ESC, '-', 0};
	byte[] TURN_UNDERLINE_MODE_ON_1DOT_THICK = {ESC, '-', 1};
	byte[] TURN_UNDERLINE_MODE_ON_2DOT_THICK = {ESC, '-', 2};
	byte[] TURN_EMPHASIZED_MODE_OFF = {ESC, 'E', 0};
	byte[] TURN_EMPHASIZED_MODE_ON = {ESC, 'E', 1};
	byte[] TURN_REVERSE_PRINT_MODE_OFF = {GS, 'B', 0};
	/** ESC d n: print and feed n lines. */
	byte[] PRINT_AND_FEED_LINES = {ESC, 'd'};
	/** ESC t n: select the character code table. */
	byte[] SELECT_CHARACTER_CODE_TABLE = {ESC, 't'};

	/** GS V m n: feed to the cutting position, then cut fully (65) or partially (66). */
	byte[] FEED_AND_FULL_CUT = {GS, 'V', 65, 0};
	byte[] FEED_AND_PARTIAL_CUT = {GS, 'V', 66, 0};
	/** GS FF: feed marked paper to the print starting position. */
	byte[] FEED_MARKED_PAPER = {GS, 0x0C};
	/** GS ( A: execute the self-test print. */
	byte[] EXECUTE_TEST_PRINT = {GS, '(', 'A', 2, 0, 0, 2};

	byte[] SELECT_PAGE_MODE = {ESC, 'L'};
	/** ESC W: followed by x, y, dx and dy, two bytes each, low byte first. */
	byte[] SET_PRINT_AREA_IN_PAGE_MODE = {ESC, 'W'};
	byte[] PRINT_DATA_IN_PAGE_MODE = {ESC, 0x0C};
	byte[] PRINT_AND_RETURN_TO_STANDARD_MODE = {0x0C};
	byte[] CANCEL_PRINT_DATA_IN_PAGE_MODE = {0x18};

	/** GS v 0 m: followed by the width in bytes and the height in dots, low byte first. */
	byte[] PRINT_RASTER_BIT_IMAGE_NORMAL = {GS, 'v', '0', 0};
	/**
	 * Compressed raster: followed by the width in bytes and the height in dots, low byte first,
	 * then each row as a two-byte length, low byte first, and its PackBits-coded bytes.
	 */
	byte[] PRINT_COMPRESSED_RASTER_BIT_IMAGE = {GS, 'v', 'C', 0};

	byte[] SET_BAR_CODE_HEIGHT = {GS, 'h'};
	byte[] SET_BAR_CODE_WIDTH = {GS, 'w'};
	byte[] SELECT_HRI_CHARACTER_FONT_A = {GS, 'f', 0};
	byte[] SELECT_HRI_CHARACTER_FONT_B = {GS, 'f', 1};
	byte[] SELECT_HRI_CHARACTERS_PRINT_POSITION_NOT_PRINTED = {GS, 'H', 0};
	byte[] SELECT_HRI_CHARACTERS_PRINT_POSITION_ABOVE_BAR_CODE = {GS, 'H', 1};
	byte[] SELECT_HRI_CHARACTERS_PRINT_POSITION_BELOW_BAR_CODE = {GS, 'H', 2};
	/** GS k m: the data length and the data follow. */
	byte[] PRINT_BAR_CODE_UPC_A = {GS, 'k', 65};
	byte[] PRINT_BAR_CODE_UPC_E = {GS, 'k', 66};
	byte[] PRINT_BAR_CODE_EAN13 = {GS, 'k', 67};
	byte[] PRINT_BAR_CODE_EAN8 = {GS, 'k', 68};
	byte[] PRINT_BAR_CODE_CODE39 = {GS, 'k', 69};
	byte[] PRINT_BAR_CODE_ITF = {GS, 'k', 70};
	byte[] PRINT_BAR_CODE_CODABAR = {GS, 'k', 71};
	byte[] PRINT_BAR_CODE_CODE93 = {GS, 'k', 72};
	byte[] PRINT_BAR_CODE_CODE128 = {GS, 'k', 73};

	/** GS ( k with cn 48: the value byte follows each setting. */
	byte[] PDF417_SET_MODULE_WIDTH = {GS, '(', 'k', 3, 0, 48, 67};
	byte[] PDF417_SET_MODULE_HEIGHT = {GS, '(', 'k', 3, 0, 48, 68};
	/** The two length bytes (data length + 3) follow, then the function bytes. */
	byte[] PDF417_STORE_DATA_IN_SYMBOL_STORAGE_AREA = {GS, '(', 'k'};
	byte[] PDF417_STORE_DATA_IN_SYMBOL_STORAGE_AREA_FUNCTION = {48, 80, 48};
	byte[] PDF417_PRINT_SYMBOL_DATA = {GS, '(', 'k', 3, 0, 48, 81, 48};
	/** GS ( k with cn 49. */
	byte[] QR_CODE_SET_MODULE_SIZE = {GS, '(', 'k', 3, 0, 49, 67};
	byte[] QR_CODE_STORE_DATA_IN_SYMBOL_STORAGE_AREA = {GS, '(', 'k'};
	byte[] QR_CODE_STORE_DATA_IN_SYMBOL_STORAGE_AREA_FUNCTION = {49, 80, 48};
	byte[] QR_CODE_PRINT_SYMBOL_DATA = {GS, '(', 'k', 3, 0, 49, 81, 48};

	/** GS I n: printer ID queries; each reply is '_', the text and a NUL byte. */
	byte[] TRANSMIT_PRINTER_ID_MANUFACTURER = {GS, 'I', 66};
	byte[] TRANSMIT_PRINTER_ID_PRINTER_MODEL = {GS, 'I', 67};
	byte[] TRANSMIT_PRINTER_ID_CODE_PAGE = {GS, 'I', 112};
	/** Reply: '_', four capability bytes (the fourth 2 for 1024-byte packets) and NUL. */
	byte[] TRANSMIT_PRINTER_ID_ETC = {GS, 'I', 114};

	/** GS a n: automatic status back on or off. */
	byte[] AUTOMATIC_STATUS_BACK_ENABLED = {GS, 'a', 0x0F};
	byte[] AUTOMATIC_STATUS_BACK_DISABLED = {GS, 'a', 0};
	/**
	 * The 4-byte status frame of a printer with no error. Byte 0: bit 4 always set, bit 5 cover
	 * open, bits 2-4 all set paper empty, bit 2 cash drawer open; byte 2: bits 0-1 paper near end;
	 * byte 3 always 0x0F.
	 */
	byte[] AUTOMATIC_STATUS_BACK_INITIAL_VALUE = {0x10, 0, 0, 0x0F};
}
