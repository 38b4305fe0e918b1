/*
 * Stand-in for the printer SDK's jpos.POSPrinter, of which this code uses only BitmapOptions.
 * It takes the place of the JavaPOS bundle's standard control, which nothing here uses.
 */
package jpos;

public class POSPrinter {

	/**
	 * How printBitmap converts an image file: resize mode 0-2 (0 nearest, otherwise filtered),
	 * brightness -255..255, contrast -100..100, gray output or 1-bit, dither method (below 0 none,
	 * 0-6 a method).
	 */
	public static class BitmapOptions {
		public int inResizeMode;
		public int inBrightness;
		public int inContrast;
		public boolean inGrayScale;
		public int inDitherMethod;
	}
}
