package com.fenvilia.printer;

/**
 * Commands of the mobile printers: the ESC/POS set plus Data Matrix, MaxiCode and the vendor
 * commands (prefix US, 0x1F) for BLE, battery, memory switches and magnetic card records.
 */
public interface MobileCommand extends PrinterCommand {
	byte US = 0x1F;

	/** GS ( k with cn 54 (Data Matrix) and cn 50 (MaxiCode). */
	byte[] DATAMATRIX_SET_CODE_SIZE = {GS, '(', 'k', 3, 0, 54, 67};
	byte[] DATAMATRIX_STORE_DATA_IN_SYMBOL_STORAGE_AREA = {GS, '(', 'k'};
	byte[] DATAMATRIX_STORE_DATA_IN_SYMBOL_STORAGE_AREA_FUNCTION = {54, 80, 48};
	byte[] DATAMATRIX_PRINT_SYMBOL_DATA = {GS, '(', 'k', 3, 0, 54, 81, 48};
	byte[] MAXICODE_STORE_DATA_IN_SYMBOL_STORAGE_AREA = {GS, '(', 'k'};
	byte[] MAXICODE_STORE_DATA_IN_SYMBOL_STORAGE_AREA_FUNCTION = {50, 80, 48};
	byte[] MAXICODE_PRINT_SYMBOL_DATA = {GS, '(', 'k', 3, 0, 50, 81, 48};

	/** Reply: this command, then the write delay in ms for BLE packets. */
	byte[] BLE_INTERVAL_TIME = {US, 'I', 'T', 0, 1};
	/** Echoed by the printer before it drops the BLE link. */
	byte[] BLE_DISCONNECT_BY_CMD = {US, 'D', 'I', 'S'};

	/** Reply: the header, the battery level and NUL. */
	byte[] BATTERY_STATUS = {US, 'B', 'S'};
	byte[] BATTERY_STATUS_RESPONSE_HEADER = {US, 'B'};

	byte[] MEMORY_SWITCH_START_SETTING = {US, 'M', 'S'};
	byte[] MEMORY_SWITCH_START_SETTING_RESPONSE = {US, 'M', 'S', 0};
	byte[] MEMORY_SWITCH_CHANGE = {US, 'M', 'C'};
	byte[] MEMORY_SWITCH_TERMINATE_SETTING = {US, 'M', 'T'};

	/** A plain card record: the header of the tracks read, the tracks split by 0x1C, the end. */
	byte[] MSR_NORMAL_TRACK_1_HEADER = {US, 'T', 1};
	byte[] MSR_NORMAL_TRACK_2_HEADER = {US, 'T', 2};
	byte[] MSR_NORMAL_TRACK_3_HEADER = {US, 'T', 4};
	byte[] MSR_NORMAL_TRACK_1_2_HEADER = {US, 'T', 3};
	byte[] MSR_NORMAL_TRACK_2_3_HEADER = {US, 'T', 6};
	byte[] MSR_NORMAL_TRACK_1_2_3_HEADER = {US, 'T', 7};
	byte[] MSR_NORMAL_END = {US, 'E'};

	/** An encrypted card record wraps each track in its own header and footer. */
	byte[] MSR_MULTI_BYTE_SENTINEL_TRACK1_HEADER = {US, 'S', '1'};
	byte[] MSR_MULTI_BYTE_SENTINEL_TRACK1_FOOTER = {US, 'F', '1'};
	byte[] MSR_MULTI_BYTE_SENTINEL_TRACK2_HEADER = {US, 'S', '2'};
	byte[] MSR_MULTI_BYTE_SENTINEL_TRACK2_FOOTER = {US, 'F', '2'};
	byte[] MSR_MULTI_BYTE_SENTINEL_TRACK3_HEADER = {US, 'S', '3'};
	byte[] MSR_MULTI_BYTE_SENTINEL_TRACK3_FOOTER = {US, 'F', '3'};
}
