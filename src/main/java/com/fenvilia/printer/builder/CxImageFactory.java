package com.fenvilia.printer.builder;

import android.webkit.MimeTypeMap;

import com.fenvilia.cximage.CxImage;
import com.fenvilia.printer.PrinterCommand;
import com.fenvilia.util.BXLUtility;

import java.io.File;
import java.nio.ByteBuffer;

import jpos.POSPrinter;
import jpos.POSPrinterConst;
import lombok.SneakyThrows;

public final class CxImageFactory
{
	@SuppressWarnings("unused")
	private static final String TAG = CxImageFactory.class.getSimpleName();

	/**
	 * Find the CxImage codec format for the file extension.
	 */
	private static int extensionToFormat(final String fileName) {
		int format;
		// Only the text from the last dot on is passed; a name without a dot is passed whole and
		// has no extension.
		String filenameExtension = MimeTypeMap.getFileExtensionFromUrl(fileName.substring(Math.max(0, fileName.lastIndexOf('.'))));
		if (filenameExtension == null) {
			format = -1;
		}
		else if (filenameExtension.equalsIgnoreCase("bmp"))	{
			format = 1;
		}
		else if (filenameExtension.equalsIgnoreCase("gif"))	{
			format = 2;
		}
		else if (filenameExtension.equalsIgnoreCase("ico"))	{
			format = 5;
		}
		else if (filenameExtension.equalsIgnoreCase("tga"))	{
			format = 7;
		}
		else if (filenameExtension.equalsIgnoreCase("jpg"))	{
			format = 3;
		}
		else if (filenameExtension.equalsIgnoreCase("tif") || filenameExtension.equalsIgnoreCase("tiff"))	{
			format = 6;
		}
		else if (filenameExtension.equalsIgnoreCase("png"))	{
			format = 4;
		}
		else if (filenameExtension.equalsIgnoreCase("wbmp"))	{
			format = 9;
		}
		else if (filenameExtension.equalsIgnoreCase("pcx"))	{
			format = 8;
		}
		else if (filenameExtension.equalsIgnoreCase("j2k") || filenameExtension.equalsIgnoreCase("jp2"))	{
			format = 11;
		}
		else if (filenameExtension.equalsIgnoreCase("jpc"))	{
			format = 12;
		}
		else if (filenameExtension.equalsIgnoreCase("pgx"))	{
			format = 13;
		}
		else if (filenameExtension.equalsIgnoreCase("pnm"))	{
			format = 14;
		}
		else if (filenameExtension.equalsIgnoreCase("ras"))	{
			format = 15;
		}
		else {
			// Unknown extensions map to -1, left for image.load to handle.
			format = -1;
		}
		return format;
	}
	
	private static int lastImageHeight = 0x00;

	/**
	 * Reads the specified bitmap <var>fileName</var>
	 *
	 * @param fileName          The bitmap file name.
	 * @param scaledWidth       The desired conversion width.
	 * @param options     The Ditherring transform, threshold and other options.
	 * 
	 * @return         A byte array containing the converted image data, or null if the image cannot be loaded.
	 */
	private static byte[] loadAndConvert(final String fileName, int scaledWidth, POSPrinter.BitmapOptions options) {
		byte[] a8PixelMono = null;
		CxImage image = new CxImage();
		do {
			//choose decoder depending on image format
			int decoder = extensionToFormat(fileName);

			//load the image from file
			boolean bSuccess = image.load(fileName,decoder);

			// cannot load the image from the file
			if (!bSuccess || !image.isValid()) {
				break;
			}
			
			// Flipped before any scaling or row reads so rows come out in the order the printer
			// expects.
			image.flip();
			int origWidth  = image.getWidth();
			int origHeight = image.getHeight();
			
			if( scaledWidth != origWidth ) {
				// Resize mode is checked only when a resize is needed; an invalid mode with a
				// matching width passes.
				if(options.inResizeMode < 0 || options.inResizeMode > 2) {
					throw new IllegalArgumentException("Invalid resize mode.");
				}
				final int toWidth = scaledWidth;
				// Keeps the aspect ratio; 800x600 resampled to width 400 gives height 300.
				final int toHeight = (int)((double)scaledWidth / origWidth * origHeight);
				image.resample( toWidth, toHeight, options.inResizeMode );
			}
			
			if(options.inBrightness < -255 || options.inBrightness > 255) {
				throw new IllegalArgumentException("Invalid brightness value.");
			}
			if(options.inContrast < -100 || options.inContrast > 100) {
				throw new IllegalArgumentException("Invalid contrast value.");
			}
			image.light(options.inBrightness, options.inContrast);
			
			if(!options.inGrayScale) {
				//convert to monochrome (1 bit per pixel) image
				image.negative();
				
				if(options.inDitherMethod < 0) { // ditherring disabled
					int bpp = image.getBpp();
					if (bpp > 1) {
						image.decreaseBpp(1, false, null, 2);
					}
				} else if(options.inDitherMethod < 7) {
					image.dither(options.inDitherMethod);
				} else {
					throw new IllegalArgumentException("Invalid dither method.");
				}
				
				final int lHeight = image.getHeight();
				// Kept in a static field so decode can pass the height to the encoder; concurrent
				// calls would overwrite it.
				lastImageHeight = lHeight;
				
				// Rows round up to whole bytes; the buffer assumes each getBits row is exactly
				// this long, else put overflows.
				final int lDestBytesPerRow  = scaledWidth/8 + (scaledWidth%8 == 0?0:1);
				
				ByteBuffer b = ByteBuffer.allocate( lHeight * lDestBytesPerRow );
				for(int i=0; i<lHeight; ++i) {
					b.put(image.getBits(i));
				}
				a8PixelMono = b.array();
			} else {
				a8PixelMono = image.grayScale();
			}

		} while(false); //end do-while
		// Runs on both the success and the failed-load path, because break only leaves the
		// do-while.
		image.destroy();
		return a8PixelMono;
	}
	
	/**
	 * Reads the specified bitmap <var>fileName</var> & and convert it to a byte array.
	 *
	 * @param fileName     The bitmap file name.
	 * @param scaledWidth  The width of the printed output.
	 * @param alignment    The alignment (-1 left, -2 center, -3 right).
	 * @param options      The Ditherring transform, threshold and other options.
	 * @return         A byte array containing print commands, or null if the image cannot be loaded.
	 */
	@SneakyThrows
	public static byte[] decode(final String fileName, int scaledWidth, int alignment, POSPrinter.BitmapOptions options) {
		try { //check for CxImage library existing
			Class.forName("com.fenvilia.cximage.CxImage");
		} catch (ClassNotFoundException e) {
			throw(e);
		}
		
		if(fileName == null || fileName.length() == 0 || (new File(fileName)).exists() == false) {
			throw new IllegalArgumentException("Invalid file name.");
		}
		
		byte[] byBitmapArr = loadAndConvert(fileName, scaledWidth, options);
		if(byBitmapArr == null) {
			return null;
		}
		
		ByteBuffer b;
	    // Gray output is copied as is after the alignment command; monochrome output goes through
	    // the run-length encoder into a fixed-size buffer.
	    b = ByteBuffer.allocate(options.inGrayScale ? PrinterCommand.LEFT_ALIGNMENT.length + byBitmapArr.length:RunLengthEncoder.BUFFER_SIZE);
	    
		switch(alignment) {
		case POSPrinterConst.PTR_BM_LEFT: // left
			b.put(PrinterCommand.LEFT_ALIGNMENT);
			break;
		case POSPrinterConst.PTR_BM_RIGHT: // right
			b.put(PrinterCommand.RIGHT_ALIGNMENT);
			break;
		case POSPrinterConst.PTR_BM_CENTER: // center
			b.put(PrinterCommand.CENTER_ALIGNMENT);
			break;
		default:
			throw new IllegalArgumentException("Alignment is invalid or too big");
		}
		if (options.inGrayScale) {
			b.put(byBitmapArr);
			return b.array();
		} else {
			// Uses the height stored by loadAndConvert, which is the height after resampling.
			RunLengthEncoder.encode(byBitmapArr, scaledWidth, lastImageHeight, b);
			return BXLUtility.copyOfRange(b.array(), 0, b.position());
		}
	}
}
