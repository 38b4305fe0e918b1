/*
 * Declares the printer service's calls beyond UnifiedPOS POSPrinterService114: bitmap printing
 * from a Bitmap or a file, PDF page printing and counting, styled text, raw data, lines, and a
 * Farsi reordering option read and set as an int.
 */
package mellavan;

import android.graphics.Bitmap;

import jpos.JposException;
import jpos.POSPrinter;

/**
 * The printer service's calls beyond UnifiedPOS POSPrinterService114.
 */
public interface EpsIPOSPrinterService12 {
	void printBitmap(int station, Bitmap data, int width, int alignment) throws JposException;

	void printBitmap(int station, String fileName, int width, int alignment, POSPrinter.BitmapOptions options) throws JposException;

	void printPDF(int station, String fileName, int width, int y_dots, int alignment, int grayscale) throws JposException;

	/**
	 * Unlike the other printPDF, this one declares no JposException and adds compress_level;
	 * ImagingTest passes 1 there and expects compressed raster rows.
	 */
	void printPDF(int station, String fileName, int width, int y_dots, int alignment, int compress_level, int grayscale);

	int getCountPDFPages(String fileName);

	void printNormalEps(int station, String data, int alignment, int fontId, int style, int background, int fontMul) throws JposException;

	void printRawData(String data) throws JposException;

	int getOptReorderForFarsi();

	void setOptReorderForFarsi(int reorder);

	void printLine(String data, int direction, int orientation, int origin, int size, int interline) throws JposException;
}
