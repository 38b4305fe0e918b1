/*
 * Stand-in for the CxImage native image library wrapper (not available here): does the same
 * work on the real pixels with android.graphics. Like a DIB, the rows are kept bottom-up until
 * flip() turns them top-down. Pixels are gray levels 0-255; after dither or decreaseBpp(1) each
 * is 0 or 1, and getBits packs a row 8 pixels a byte, most significant bit first.
 */
package com.fenvilia.cximage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

public class CxImage {
	/** Error diffusion kernels {dx, dy, weight...} and divisors for dither methods 0, 2-6. */
	private static final int[][] KERNELS = {
			{1, 0, 7, -1, 1, 3, 0, 1, 5, 1, 1, 1},
			null,
			{1, 0, 8, 2, 0, 4, -2, 1, 2, -1, 1, 4, 0, 1, 8, 1, 1, 4, 2, 1, 2},
			{1, 0, 8, 2, 0, 4, -2, 1, 2, -1, 1, 4, 0, 1, 8, 1, 1, 4, 2, 1, 2, -2, 2, 1, -1, 2, 2, 0, 2, 4, 1, 2, 2, 2, 2, 1},
			{1, 0, 7, 2, 0, 5, -2, 1, 3, -1, 1, 5, 0, 1, 7, 1, 1, 5, 2, 1, 3, -2, 2, 1, -1, 2, 3, 0, 2, 5, 1, 2, 3, 2, 2, 1},
			{1, 0, 5, 2, 0, 3, -2, 1, 2, -1, 1, 4, 0, 1, 5, 1, 1, 4, 2, 1, 2, -1, 2, 2, 0, 2, 3, 1, 2, 2},
			{1, 0, 1, 2, 0, 1, -1, 1, 1, 0, 1, 1, 1, 1, 1, 0, 2, 1}};
	private static final int[] DIVISORS = {16, 0, 32, 42, 48, 32, 8};
	private static final int[] BAYER = {0, 8, 2, 10, 12, 4, 14, 6, 3, 11, 1, 9, 15, 7, 13, 5};

	private int width;
	private int height;
	private int bpp;
	private int[] pixels;

	public boolean load(String fileName, int format) {
		Bitmap bitmap = BitmapFactory.decodeFile(fileName);
		if (bitmap == null) {
			return false;
		}
		width = bitmap.getWidth();
		height = bitmap.getHeight();
		int[] argb = new int[width * height];
		bitmap.getPixels(argb, 0, width, 0, 0, width, height);
		pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int c = argb[y * width + x];
				// Transparent parts count as white paper.
				int a = Color.alpha(c);
				int gray = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
				pixels[(height - 1 - y) * width + x] = (gray * a + 255 * (255 - a)) / 255;
			}
		}
		bpp = 24;
		return true;
	}

	public boolean isValid() {
		return pixels != null;
	}

	public void flip() {
		int[] flipped = new int[pixels.length];
		for (int y = 0; y < height; y++) {
			System.arraycopy(pixels, y * width, flipped, (height - 1 - y) * width, width);
		}
		pixels = flipped;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getBpp() {
		return bpp;
	}

	/**
	 * mode 0 takes the nearest pixel, 1 and 2 filter.
	 */
	public void resample(int newWidth, int newHeight, int mode) {
		int[] argb = new int[pixels.length];
		for (int i = 0; i < pixels.length; i++) {
			argb[i] = Color.rgb(pixels[i], pixels[i], pixels[i]);
		}
		Bitmap source = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
		Bitmap scaled = Bitmap.createScaledBitmap(source, newWidth, newHeight, mode != 0);
		width = newWidth;
		height = newHeight;
		argb = new int[width * height];
		scaled.getPixels(argb, 0, width, 0, 0, width, height);
		pixels = new int[width * height];
		for (int i = 0; i < argb.length; i++) {
			pixels[i] = Color.red(argb[i]);
		}
	}

	/**
	 * Adds brightness (-255..255) and stretches contrast (-100..100) around the middle gray.
	 */
	public void light(int brightness, int contrast) {
		for (int i = 0; i < pixels.length; i++) {
			int value = (pixels[i] - 128) * (100 + contrast) / 100 + 128 + brightness;
			pixels[i] = Math.max(0, Math.min(255, value));
		}
	}

	public void negative() {
		int max = bpp == 1 ? 1 : 255;
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = max - pixels[i];
		}
	}

	/**
	 * Reduces to 1 bit a pixel: a level of 128 or more becomes 1. Error diffusion, the palette and
	 * the important colour count have no effect on a 1-bit gray result.
	 */
	public void decreaseBpp(int bits, boolean errorDiffusion, int[] palette, int importantColors) {
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = pixels[i] >= 128 ? 1 : 0;
		}
		bpp = bits;
	}

	/**
	 * Reduces to 1 bit a pixel: method 1 with an ordered (Bayer) matrix, the others by error
	 * diffusion (0 Floyd-Steinberg, 2 Burkes, 3 Stucki, 4 Jarvis-Judice-Ninke, 5 Sierra, 6 Atkinson).
	 */
	public void dither(int method) {
		if (method == 1) {
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					int i = y * width + x;
					pixels[i] = pixels[i] * 16 / 255 > BAYER[(y % 4) * 4 + x % 4] ? 1 : 0;
				}
			}
		} else {
			int[] kernel = KERNELS[method];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					int i = y * width + x;
					int bit = pixels[i] >= 128 ? 1 : 0;
					int error = pixels[i] - bit * 255;
					pixels[i] = bit;
					for (int k = 0; k < kernel.length; k += 3) {
						int nx = x + kernel[k];
						int ny = y + kernel[k + 1];
						if (nx >= 0 && nx < width && ny < height) {
							pixels[ny * width + nx] += error * kernel[k + 2] / DIVISORS[method];
						}
					}
				}
			}
		}
		bpp = 1;
	}

	public byte[] getBits(int row) {
		byte[] bits = new byte[(width + 7) / 8];
		for (int x = 0; x < width; x++) {
			if (pixels[row * width + x] != 0) {
				bits[x / 8] |= (byte) (0x80 >> (x % 8));
			}
		}
		return bits;
	}

	/**
	 * The gray level of every pixel, a byte each, row by row.
	 */
	public byte[] grayScale() {
		byte[] gray = new byte[pixels.length];
		for (int i = 0; i < pixels.length; i++) {
			gray[i] = (byte) pixels[i];
		}
		return gray;
	}

	public void destroy() {
		pixels = null;
	}
}
