package com.fenvilia.printer.builder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.fenvilia.printer.PrinterCommand;
import com.fenvilia.util.BXLUtility;

import java.nio.ByteBuffer;

import jpos.POSPrinterConst;

public final class BitmapBuilder
{
	/**
	 * The TAG name.
	 */
	@SuppressWarnings("unused")
	private static final String TAG = BitmapBuilder.class.getSimpleName();
	
	private static final int MODE_ESC_24DOT					= 24;
	public static final int MODE_ESC_8DOT					= 8;
	
	private static final int zeroValue = 0;

	private static byte thresholdPixel(byte r, byte g, byte b, int t)
	{
		// t is a percentage; t=50 gives 255*50/100 = 127, and a pixel is white (0) only if all
		// three channels exceed it.
		int u8T  = 255 * t / 100;
		if( ( (r & 0xFF) > u8T ) && ((g & 0xFF) > u8T) && ((b & 0xFF) > u8T) )
		    return 0;
		else return 1;
	}
	
	private static int toUnsigned(byte x)
	{
		return ((int)x) & 0xFF;
	}
	
	private static int combineBytes(byte highByte, byte lowByte)
	{
		return toUnsigned(highByte)<<8 | toUnsigned(lowByte);
	}
	
	/**
	 * Moves the 5 red bits of an RGB565 pixel to the top of a byte and adds half a step; 0xF800
	 * gives 0xF8+4 = 252.
	 */
	private static int extractRed565(int p)
	{
		return ( (p&0x00f800)>>8 ) + 0x04;
	}
	
	private static int extractGreen565(int p)
	{
		// The 6 green bits land in the top of the byte and get half a step added; 0x07E0 gives
		// 0xFC+2 = 254.
		return ( (p&0x0007e0)>>3 ) + 0x02;
	}

	private static int extractBlue565(int p)
	{
		return ( (p&0x00001f)<<3 ) + 0x04;
	}
	
	private static int quantizeLevel(int input, int bpp)
	{	// reduces the range of possible color values.
		
		int output = 0;
		switch(bpp)
		{
		case 3:
			// For bpp 3, input 200 gives 200/32=6, 6<<5=192, plus 16 = 208, the middle of the
			// 192..223 bucket.
			output = ((byte)(input/32)<<5)+0x10;
			break;
		case 2:
			// For bpp 2, input 200 gives 200/64=3, 3<<6=192, plus 32 = 224.
			output = ((byte)(input/64)<<6)+0x20;
			break;
		case 1:
			output = input < 128 ? 0:255;
			break;
		default:
			output = input < 128 ? 0:255;
		}
		return output;
	}

	private static int scaledHeight(Bitmap bitmap, int scaledWidth) {
		int originWidth  = bitmap.getWidth();
		int originHeight = bitmap.getHeight();
		// Keeps the aspect ratio; a 400x300 source scaled to width 200 gives 200/400*300 = 150
		// rows, truncated.
		return (int)((double)scaledWidth / (double)originWidth * originHeight);
	}
	
	private static void ditherFloydSteinberg(byte[] data, final int width, final int height, int bpp)
	{
		//Remember that when working with arrays, the array index MUST be within the array's range. Otherwise it throws an exception.
		//Also, we must ensure that the type is valid. Type byte has a range from -128 to 127 (127+128), and the resulting calculation
		//may produce values that fall outside the valid range. Thus, it is necessary to break them into several steps and do the
		//conversion to the appropriate type manually when all the calculations are over.

		double factor;
		
		int oldPixel, newPixel;
		
		int   lSub;	// The quantization error.
		double u8SubR;
		double u8SubG;
		double u8SubB;
		
		//
		// Color correction
		//
		final double dA = 0.0625;	// lower-right
		final double dB = 0.3125;	// lower-middle
		final double dC = 0.1875;	// lower-left
		// The four weights sum to 1.1, so more than the whole quantization error is pushed onward.
		final double dD = 0.5375;	// right
		
		for( int y = 0; y < height; ++y)
		{
			for (int x = 0; x < width; ++x)
			{	
				final int lPixel = ((width*y)+x)*4;
				// Only the first byte is read because toGrayscale has already written the same
				// gray value into R, G and B.
				oldPixel = data[lPixel] & 0xFF; //quantize the first byte of the RGBA pixel; R, G and B hold the same gray value.
				newPixel = quantizeLevel(oldPixel, bpp);
				
				lSub   = oldPixel - newPixel; // Find error.
				data[lPixel] = (byte) newPixel;
				
				if (x + 1 < width)	// the last pixel of a row has no right neighbour.
				{	// right
					factor = dD;
					u8SubR = (data[lPixel + 4] & 0xFF) + lSub * factor;
					if (u8SubR < 0)
						data[lPixel + 4] = 0;
					else if(0 <= u8SubR && u8SubR < 255)
						data[lPixel + 4] = (byte)(Math.round(u8SubR)); 
					else
						data[lPixel + 4] = -1;
				}
					
				// The lower-left neighbour is width-1 pixels ahead; column 0 has none, so it
				// passes no error down-left.
				if (y + 1 < height && 0 < x)
				{	// three-sixteenth
						factor = dC;
					u8SubR = (data[lPixel + ((width -1) *4) ] & 0xFF) + lSub * factor;
					if (u8SubR < 0)
						data[lPixel + ((width-1)*4) ] = 0;
					else if( 0 <= u8SubR && u8SubR < 255)
						data[lPixel + ((width-1)*4) ] = (byte)(Math.round(u8SubR));
					else
						data[lPixel + ((width - 1)*4)] = (byte)255;
				}
					
				if (y + 1 < height)
				{	// five-sixteenth
						factor = dB;
					u8SubG = (data[lPixel + ((width)*4)] & 0xFF) + lSub * factor;
					if (u8SubG < 0)
						data[lPixel + ((width)*4)] = 0;
					else if (0 <= u8SubG && u8SubG < 255)
						data[lPixel + ((width)*4)] = (byte)(Math.round(u8SubG));
					else data[lPixel + ((width)*4)] = -1;
				}
				
				if(y+1<height && x+1<width)
				{	// one-sixteenth
						factor = dA;
					u8SubB = (data[lPixel + ((width +1 )*4)] & 0xFF) + lSub * factor;
					if (u8SubB < 0)
						data[lPixel + ((width + 1)*4)] = 0;
					else if (0 <= u8SubB && u8SubB < 255)
							data[lPixel + ((width + 1)*4)] = (byte)(Math.round(u8SubB));
					else data[lPixel + ((width + 1 )*4)] = -1;
				}

				// Update the RGB bytes of the pixel
				data[lPixel + 0] = (byte) newPixel;
				data[lPixel + 1] = (byte) newPixel;
				data[lPixel + 2] = (byte) newPixel;
			}
		}
	}
	
	private static void toGrayscale(byte[] data, final int width, final int height, boolean equalize)
	{
		double redRatio		= 0.2125;
		double greenRatio	= 0.7154;
		double blueRatio	= 0.0721;
		
		int[] histogram = new int[256];
		
		// Process every pixel
		for( int y = 0; y < height; ++y)
		{
			for (int x = 0; x < width; ++x)
			{	
				final int lPixel = ((width*y)+x)*4;	// 4 bytes per pixel (RGBA)
				final int r = data[lPixel] & 0xFF;
				final int g = data[lPixel+1] & 0xFF;
				final int b = data[lPixel+2] & 0xFF;
				
				// Use the luminance formula: gray = 0.2125 R + 0.7154 G + 0.0721 B;
				// Later replace the R, G & B values with the gray value.
				int gray = (int)( r*redRatio + g*greenRatio + b*blueRatio);
				data[lPixel] = (byte)gray;
				data[lPixel+1] = data[lPixel]; //g == r
				data[lPixel+2] = data[lPixel]; //b == r
				histogram[gray&0xFF]++;
			}
		}
		
		// Histogram equalization support
		if( equalize ){
			// Spreads the cumulative count over 0..255; for 100 pixels each count step is worth
			// 2.55 levels.
			float alpha = (float)(255.0 / (width*height) );
			//
			// execute function Y=H(I)
			//
			int i,j;
			
			// Turns the histogram into a cumulative one, so histogram[v] counts pixels at or below
			// gray v.
			for( i=1; i < 256; i++ )
				histogram[i] += histogram[i-1];
			
			for( j=0; j<height; ++j){
				for( i=0; i<width; ++i){
					final int lPixel = ((width*j)+i)*4;
					int lH = histogram[data[lPixel] & 0xFF];
					// map the pixel through the cumulative histogram
					int lV = (byte)Math.round( (lH) * alpha);
					data[lPixel] = ((lV)>255) ? (byte)255:(byte)(lV);
					data[lPixel+1] = data[lPixel];
					data[lPixel+2] = data[lPixel];
				}
			}
		}
	}

	private static byte[] bitmapToRgba(Bitmap source, int scaledWidth, int scaledHeight)
	{
		Bitmap scaledSource = Bitmap.createScaledBitmap(source, scaledWidth, scaledHeight, true);
		int w = scaledSource.getWidth();
		int h = scaledSource.getHeight();
		Bitmap new_source = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		Paint p = new Paint();
		p.setDither(false);
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		Canvas c = new Canvas();
		c.setBitmap(new_source);
		// Fills white first so transparent parts of the source come out white, not black, after
		// drawing.
		c.drawRect(0, 0, scaledWidth, scaledHeight, paint);
		c.drawBitmap(scaledSource, 0, 0, p);
		if (scaledSource.hashCode() != source.hashCode()) {
			scaledSource.recycle();
		}

		// RGB565 uses 2 bytes per pixel, so the buffer holds exactly width*height*2 bytes.
		ByteBuffer b = ByteBuffer.allocate(scaledWidth*scaledHeight*2);
		new_source.copyPixelsToBuffer(b);
		
		// ensure that source is the pixel reference of the scaled source.
		if (source.hashCode() != new_source.hashCode())
		{
			new_source.recycle();
			new_source = null;
		}
		
		b.position(0);
		byte[] pixels = rgb565ToRgba(b, b.remaining(), scaledWidth, scaledHeight);
		b.clear();
		return pixels;
	}
	
	/*
	 * convert RGB565 pixel data to RGBX raw data
	 * 
	 * @param buf          The byte buffer to hold the pixel data in RGB565 format of the original bitmap.
	 * @return byte[]      The byte array of RGBX values of the original bitmap.
	 */
	private static byte[] rgb565ToRgba(ByteBuffer buf, int size, int w, int h)
	{
		//
		// Assuming that each pixel takes 2 byte (16 bpp color) times 4 (to get RGB+X)
		//
		byte[] pixels = new byte[w*h << 2];
		for( int i=0, j=0; i<size; i += 2) {
			// Assuming the device has Little Endian, we can simply assign each new byte as we read from the bitmap
			// and bit shift as appropriate.
			final int p = toUnsigned(buf.get(i+1))<<8 | toUnsigned(buf.get(i));
			pixels[j++] = (byte)extractRed565(p); //red
	        pixels[j++] = (byte)extractGreen565(p);
	        pixels[j++] = (byte)extractBlue565(p);
	        pixels[j++] = (byte)0xff;
		}
		return pixels;
	}
	
	/**
	 * Returns the number of bands of <var>nBandDot</var> dots needed for the image height.
	 *
	 * @param h         The vertical number of pixels in the image.
	 * @param nBandDot  The number of dots in one band.
	 */
	private static int bandCount(int h, int nBandDot)
	{   
        int m = (h % nBandDot);
        // Rounds up; a height of 50 with 24-dot bands gives 2 full bands plus one partial, 3 in
        // all.
        return ( h/nBandDot + ( (m == 0)?0:1 ) );
	}
	
	/**
	 * Returns an integer representing the number of bytes per row
	 *
	 * @param w  The number of pixels per row.
	 */
	private static int bytesPerRow(int w)
	{
		// Rounds up to whole bytes; 385 pixels need 48 full bytes plus one, 49.
		return ( w/8 + ( (w%8 == 0)?0:1 ) );
	}
	
	/**
	 * Translates image pixels into ESC * bit image band commands.
	 *
	 * @param a8PixelRGBA  The RGBX pixel data.
	 * @param w            The width of the image.
	 * @param h            The height of the image.
	 * @param t            The threshold value (pixels below which are treated as dark).
	 * @param nBandDot     The number of dots in one band (8 or 24).
	 *
	 * @return         A byte array containing bit image mode print commands.
	 */
	private static byte[] encodeRasterBands(byte[] a8PixelRGBA, final int w, final int h, final int t, int nBandDot)
	{
		final int nBands = bandCount(h, nBandDot);
		// Each band is ESC * m nL nH (5 bytes), w columns of nBandDot/8 bytes each, then ESC J n
		// (3 bytes) to feed the band height.
		final int byBandLen = w*(nBandDot/8) + 5 + 3; // band data + 5 header bytes + 3 line feed bytes
		
		byte[] bmpData = new byte[ byBandLen * nBands ];
		
		byte[] byBandBuf = new byte[nBandDot];
			
		//scan the input image
		for(int i=0, j=0; i<h; i += nBandDot)
		{
			bmpData[j++] = PrinterCommand.ESC;
			bmpData[j++] = (byte)'*';
			// Only 8 and 24 write a mode byte; any other band size would shift the rest of the
			// band by one byte.
			if(nBandDot == MODE_ESC_24DOT)
				bmpData[j++] = (byte)0x21;
			else if(nBandDot == MODE_ESC_8DOT)
				bmpData[j++] = (byte)0x01;
			
			// Width is sent little-endian; 600 gives nL=88, nH=2.
			bmpData[j++] = (byte)(w%256);
			bmpData[j++] = (byte)(w/256);
			
			for(int x=0; x < w; ++x)
			{
				for(int y=0; y<nBandDot; ++y) { // if image does not has complete band-size, between h and i+nBandDot-1
					if(y + i<h) {
						final int lPixel = (w*(y + i) + x ) * 4;
						
						final byte red   = a8PixelRGBA[lPixel];
						final byte green = a8PixelRGBA[lPixel+1];
						final byte blue  = a8PixelRGBA[lPixel+2];
						
						final int u8T  = 255 * t / 100;
						byBandBuf[y] = ( ( (red & 0xFF) > u8T) && ((green & 0xFF ) > u8T) && ((blue & 0xFF) > u8T)) ? (byte)0 : (byte)1;
					} else {
						byBandBuf[y] = 0; // remaining band pixels are blank (off).
					}
				}
				for( int b=0; b<nBandDot/8; ++b) {
					int byTemp = 0;
					// The top dot of each 8-dot group goes in the most significant bit.
					byTemp += ((byBandBuf[b*8+0]==1) ?  0x80 : 0);
					byTemp += ((byBandBuf[b*8+1]==1) ?  0x40 : 0);
					byTemp += ((byBandBuf[b*8+2]==1) ?  0x20 : 0);
					byTemp += ((byBandBuf[b*8+3]==1) ?  0x10 : 0);
					byTemp += ((byBandBuf[b*8+4]==1) ?  0x08 : 0);
					byTemp += ((byBandBuf[b*8+5]==1) ?  0x04 : 0);
					byTemp += ((byBandBuf[b*8+6]==1) ?  0x02 : 0);
					byTemp += ((byBandBuf[b*8+7]==1) ?  0x01 : 0);
					bmpData[j++] = (byte) byTemp;
				}
			}
			// ESC J with n equal to the band height advances the paper exactly one band so bands
			// do not overlap or leave gaps.
			bmpData[j++] = PrinterCommand.ESC;
			bmpData[j++] = 74;
			if(nBandDot == MODE_ESC_24DOT)
				bmpData[j++] = 24;
			else if(nBandDot == MODE_ESC_8DOT)
				bmpData[j++] = 8;
		} //end for-loop: i<h
		return bmpData;
	}
	
	/**
	 * Packs the RGBX pixel data into monochrome (1 bit per pixel) rows.
	 * 
	 * @param a8PixelRGBA  The bitmap image.
	 * @param w            The width of the image.
	 * @param h            The height of the image.
	 * @param t            The threshold value (pixels below which are treated as dark).
	 * @param bRaster      Not used by the packing.
	 * 
	 * @return             A byte array containing the packed image rows
	 */
	private static byte[] packMonochromeBits(byte[] a8PixelRGBA, final int w, final int h, int t, boolean bRaster)
	{
		// Buffer for storing the bitmap.
		final int nByteWidth  = bytesPerRow(w);
	    final byte[] monoPixels = new byte[nByteWidth*h];
		
	    // Process every pixel
		for(int i=0, j=0; i<h; ++i) {
			int byBitPos = 0;
			for(int k=0; k<w; ++k) {
				final int lPixel = (w*i+k)*4;
				final int red    =  a8PixelRGBA[lPixel]&0xFF;
				final int green  =  a8PixelRGBA[lPixel+1] & 0xFF;
				final int blue   =  a8PixelRGBA[lPixel+2] & 0xFF;
				
				int u8T = (int)(t*255.0/100.0);
				// A threshold of 0 forces every pixel dark, though bitmap2printerData turns 0 into
				// 1 before calling here.
				int byTemp =  ( (t!=zeroValue) && (red >= u8T) && (green >= u8T) && (blue >= u8T) ) ? 0:1;
				int nShift = 7-k%8;
				monoPixels[j] = (byte)((monoPixels[j]&0xFF) + (byTemp<<nShift));
				if(byBitPos==7) {
					byBitPos=0;
					++j;
				} else {
				    ++byBitPos;
				}
			} //end for: x
			// A partly filled last byte still takes a whole byte, so every row starts on a byte
			// boundary, matching bytesPerRow.
			if(byBitPos != 0) {
				++j; //jump to the next byte
			}
		}
		return monoPixels;
	}

	/**
	 * Takes the specified bitmap <var>source</var> and convert it to printer image data
	 * Remember: left top is the origin.
	 *
	 * @param source     The source bitmap object.
	 * @param scaledWidth    The desired width of the printed output.
	 * @param dithermode 	 The Ditherring transform and threshold value.
	 * @param nBandDot   The band height for ESC * output (8 or 24); any other value gives packed monochrome rows.
	 * 
	 * @return              A byte array containing the converted image data.
	 */
	public static byte[] bitmap2printerData(Bitmap source, int scaledWidth, int dithermode, int nBandDot)
	{
		boolean equalize = false;
		int	ditherset= 2; // quantization level used by the Floyd Steinberg dither.
		
		int threshold = dithermode;
		//adjust the degree of transform and its threshold value
		if( threshold  >= 10000)
		{
			ditherset = 1;
			threshold -= 10000;
			equalize = true;
		}
		// A threshold of 0 is raised to 1 so the packing does not treat it as all dark.
		if(threshold == 0)
		{
			threshold = 1;
		}
		
		final int scaledHeight = scaledHeight(source, scaledWidth);
		
		byte[] a8Pixels = bitmapToRgba(source, scaledWidth, scaledHeight);
		
		toGrayscale(a8Pixels, scaledWidth, scaledHeight, equalize);
		
		ditherFloydSteinberg(a8Pixels, scaledWidth, scaledHeight, ditherset);
		
		switch (nBandDot) {
		case MODE_ESC_8DOT:
		case MODE_ESC_24DOT:
			return encodeRasterBands(a8Pixels, scaledWidth, scaledHeight, threshold, nBandDot);
		default:
			return packMonochromeBits(a8Pixels, scaledWidth, scaledHeight, threshold, false);
		}
	}
	
	/**
	 * Translates a bitmap image into an ESC/POS command.
	 * Turns an image into a raster format bitmap.
	 *
	 * @param inBmp           The source bitmap.
	 * @param scaledWidth     The width of the image to be printed.
	 * @param alignment       The alignment (-1 left, -2 center, -3 right).
	 * @param lineWidth       The maximum width of the printed output.
	 * @param useCompression  Whether the image data is run-length encoded.
	 * @param dithermode      The Ditherring transform and threshold value.
	 *
	 * @return       A byte array containing a print commands
	 */
	public static byte[] getBitmapData(Bitmap inBmp, int scaledWidth, int alignment, int lineWidth, boolean useCompression, int dithermode) {

		if(inBmp == null) {
			throw new IllegalArgumentException("fileName was not found");
		}
		
		// A width of 0 passes through unchanged.
		if (scaledWidth < 0 || scaledWidth > lineWidth)
		{
			scaledWidth = lineWidth;  // negative or too wide: use the full line width
		}
		
		if (useCompression)
		{
		    ByteBuffer b = ByteBuffer.allocate(RunLengthEncoder.BUFFER_SIZE);
		    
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
		    
		    // Band size 0 selects packed monochrome rows, the layout the run-length encoder and
		    // the raster command expect.
		    byte[] monoPixels = bitmap2printerData(inBmp, scaledWidth, dithermode, 0);
		    // Recomputed with the same formula bitmap2printerData used, so the height matches the
		    // packed data.
		    int scaledHeight = scaledHeight(inBmp, scaledWidth);
		    
			RunLengthEncoder.encode(monoPixels, scaledWidth, scaledHeight, b);

			return BXLUtility.copyOfRange(b.array(), 0, b.position());
		}
		else {
		    byte[] monoPixels = bitmap2printerData(inBmp, scaledWidth, dithermode, 0);
		    ByteBuffer b = ByteBuffer.allocate(PrinterCommand.LEFT_ALIGNMENT.length
		    			+ PrinterCommand.PRINT_RASTER_BIT_IMAGE_NORMAL.length
		    			+ 4 // x Lsb, x Msb, y Lsb, y Msb
		    			+ monoPixels.length
		    			);
		    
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
			
		    int scaledHeight = scaledHeight(inBmp, scaledWidth);
		    int bytesPerRow  = bytesPerRow(scaledWidth);
		    b.put(PrinterCommand.PRINT_RASTER_BIT_IMAGE_NORMAL);
		    // The raster header takes width in bytes, not pixels, then height in dots, each as low
		    // byte then high byte.
		    b.put(  (byte)( bytesPerRow%256) );
		    b.put(  (byte)( bytesPerRow/256)  );
		    b.put(  (byte)( scaledHeight%256) );
		    b.put(  (byte)( scaledHeight/256) );
			b.put(monoPixels);
			return b.array();
		}
	}	
	
	/**
	 * Takes the specified bitmap <var>fileName</var> and convert it to ESC/POS command
	 *
	 * @param fileName        The bitmap file name.
	 * @param scaledWidth     The width of the printed output.
	 * @param alignment       The alignment (-1 left, -2 center, -3 right).
	 * @param lineWidth       The maximum width of the printed output.
	 * @param useCompression  The bitmap data is compressed or not.
	 * @param dithermode      The Ditherring transform and threshold value.
	 * @return         A byte array containing print commands.
	 */
	public static byte[] getBitmapData(String fileName, int scaledWidth, int alignment, int lineWidth, boolean useCompression, int dithermode) {

		if(fileName == null || fileName.length() == 0) {
			throw new IllegalArgumentException("fileName was not found");
		}
		
		Bitmap inBmp = null;
		do {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			inBmp = BitmapFactory.decodeFile(fileName, options);
		} while(false);
		// decodeFile gives null for an unreadable file, which the Bitmap overload rejects with
		// IllegalArgumentException.
		return getBitmapData(inBmp, scaledWidth, alignment, lineWidth, useCompression, dithermode);
	}
}
