package com.fenvilia.printer.builder;

import com.fenvilia.printer.PrinterCommand;

import java.nio.ByteBuffer;

/**
 * Writes packed monochrome rows as a compressed raster command
 * (PrinterCommand.PRINT_COMPRESSED_RASTER_BIT_IMAGE): each row is PackBits-coded, a control byte
 * n of 0..127 copying the next n+1 bytes and -1..-127 repeating the next byte 1-n times.
 */
public final class RunLengthEncoder {
	/** Size of the buffer the builders hand in: the alignment command and the whole command. */
	public static final int BUFFER_SIZE = 1 << 21;

	private RunLengthEncoder() {
	}

	public static void encode(byte[] mono, int width, int height, ByteBuffer out) {
		int bytesPerRow = (width + 7) / 8;
		out.put(PrinterCommand.PRINT_COMPRESSED_RASTER_BIT_IMAGE);
		out.put((byte) (bytesPerRow % 256)).put((byte) (bytesPerRow / 256));
		out.put((byte) (height % 256)).put((byte) (height / 256));
		for (int row = 0; row < height; row++) {
			int lengthPosition = out.position();
			out.putShort((short) 0);
			encodeRow(mono, row * bytesPerRow, bytesPerRow, out);
			int length = out.position() - lengthPosition - 2;
			out.put(lengthPosition, (byte) (length % 256));
			out.put(lengthPosition + 1, (byte) (length / 256));
		}
	}

	private static void encodeRow(byte[] data, int start, int length, ByteBuffer out) {
		int end = start + length;
		int i = start;
		while (i < end) {
			int run = 1;
			while (i + run < end && run < 128 && data[i + run] == data[i]) {
				run++;
			}
			if (run > 1) {
				out.put((byte) (1 - run));
				out.put(data[i]);
				i += run;
				continue;
			}
			// Literal bytes until the next run of two or more, at most 128.
			int literal = 1;
			while (i + literal < end && literal < 128
					&& !(i + literal + 1 < end && data[i + literal] == data[i + literal + 1])) {
				literal++;
			}
			out.put((byte) (literal - 1));
			out.put(data, i, literal);
			i += literal;
		}
	}
}
