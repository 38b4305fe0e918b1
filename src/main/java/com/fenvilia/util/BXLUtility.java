package com.fenvilia.util;

import java.util.Arrays;

/**
 * Byte array helpers shared by the connection, builder and reply-dispatch code.
 */
public final class BXLUtility {

	private BXLUtility() {
	}

	/**
	 * Copies bytes from index from (inclusive) to to (exclusive); a to past the end pads with zeros.
	 */
	public static byte[] copyOfRange(byte[] data, int from, int to) {
		return Arrays.copyOfRange(data, from, to);
	}

	public static boolean equals(byte[] a, byte[] b) {
		return Arrays.equals(a, b);
	}

	/**
	 * Compares only the first length bytes; an array shorter than length never matches.
	 */
	public static boolean equals(byte[] a, byte[] b, int length) {
		if (a == null || b == null || a.length < length || b.length < length) {
			return false;
		}
		return Arrays.equals(a, 0, length, b, 0, length);
	}

	/**
	 * Returns the first index in [from, to) holding value, or -1.
	 */
	public static int linearSearch(byte[] data, int from, int to, byte value) {
		for (int i = Math.max(from, 0); i < to && i < data.length; i++) {
			if (data[i] == value) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the first index in [from, to) where the whole pattern starts and fits before to, or
	 * -1.
	 */
	public static int linearSearch(byte[] data, int from, int to, byte[] pattern) {
		int end = Math.min(to, data.length) - pattern.length;
		for (int i = Math.max(from, 0); i <= end; i++) {
			if (Arrays.equals(data, i, i + pattern.length, pattern, 0, pattern.length)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Parses hex byte text such as "1B 2C " (the form BluetoothLEService broadcasts) into bytes.
	 */
	public static byte[] stringToBytes(String hex) {
		if (hex == null) {
			return new byte[0];
		}
		String[] parts = hex.trim().split("\\s+");
		if (parts.length == 1 && parts[0].isEmpty()) {
			return new byte[0];
		}
		byte[] bytes = new byte[parts.length];
		for (int i = 0; i < parts.length; i++) {
			bytes[i] = (byte) Integer.parseInt(parts[i], 16);
		}
		return bytes;
	}
}
