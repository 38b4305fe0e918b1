/*
 * Prints images through the service claimed in setUp, which tearDown closes. It then parses the
 * bytes the printer received back into rows of dots. printed polls until enough raster commands
 * have arrived, images decodes plain or run-length rows, and assertBlock checks for the black
 * top-left block that draw painted. The sizes show how each call scales the source: for example,
 * an 800-dot-wide PNG printed on the 576-dot line.
 */
package mellavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.junit.Assert.assertThrows;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.fenvilia.printer.PrinterCommand;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import jpos.JposException;
import jpos.POSPrinter;
import jpos.POSPrinterConst;
import standin.PrinterStandIn;

/** Bitmaps and PDF pages printed on an SPP-R310 stand-in over TCP, read back as raster rows. */
@RunWith(RobolectricTestRunner.class)
public class ImagingTest {
	/**
	 * Bit 16 set on the receipt station (PTR_S_RECEIPT is 2) asks for compressed raster output:
	 * 65536 | 2 = 65538.
	 */
	private static final int COMPRESSED = 1 << 16 | POSPrinterConst.PTR_S_RECEIPT;
	private final File dir = RuntimeEnvironment.getApplication().getFilesDir();
	private TcpPrinter p;
	private EpsPOSPrinterService service;

	@Before
	public void setUp() throws Exception {
		p = new TcpPrinter();
		service = p.service;
	}

	@After
	public void tearDown() throws Exception {
		p.close();
	}

	@Test
	public void printsAPngFileCutToTheLineWidthAndLogs201ForAMissingOne() throws Exception {
		service.printBitmap(POSPrinterConst.PTR_S_RECEIPT, png(), 1000, -1);
		// Width 1000 is capped at 576 dots, so the scale is 576 / 800 = 0.72: 400 rows become 288,
		// and the 200-dot square becomes 144.
		assertBlock(printed(1, PrinterCommand.PRINT_RASTER_BIT_IMAGE_NORMAL).get(0), 576, 288, 144, 144);
		service.printBitmap(POSPrinterConst.PTR_S_RECEIPT, new File(dir, "missing.png").getPath(), 200, -1);
		// A missing file is logged as 201 rather than thrown, since the test goes on to read the
		// log.
		assertEquals("201. fileName was not found", ActionLogger.GetErrors().get(0));
	}

	@Test
	public void printsABitmapCompressed() throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
		draw(bitmap, 25);
		// At width 200 the 100x50 bitmap scales by 2, giving 200x100 dots with a 50-dot block.
		service.printBitmap(COMPRESSED, bitmap, 200, -2);
		assertBlock(printed(1, PrinterCommand.PRINT_COMPRESSED_RASTER_BIT_IMAGE).get(0), 200, 100, 50, 50);
	}

	@Test
	public void printsAFileWithBitmapOptionsAndRejectsDitherMethod7() throws Exception {
		POSPrinter.BitmapOptions options = new POSPrinter.BitmapOptions();
		// With resize mode 1 and width 400, the 800x400 PNG halves to 400x200 and its square to
		// 100. Each dither method must still give a clean block.
		options.inResizeMode = 1;
		int[] methods = {-1, 0, 1}; // no dithering, error diffusion, ordered
		for (int i = 0; i < methods.length; i++) {
			options.inDitherMethod = methods[i];
			service.printBitmap(POSPrinterConst.PTR_S_RECEIPT, png(), 400, -1, options);
			assertBlock(printed(i + 1, PrinterCommand.PRINT_COMPRESSED_RASTER_BIT_IMAGE).get(i), 400, 200, 100, 100);
		}
		// A file name without an extension is read by its content.
		File plain = Files.createTempDirectory("bitmap").resolve("square").toFile();
		// The copy carries no extension, so the file has to be recognized by its content.
		Files.copy(new File(png()).toPath(), plain.toPath());
		service.printBitmap(POSPrinterConst.PTR_S_RECEIPT, plain.getPath(), 400, -1, options);
		assertBlock(printed(4, PrinterCommand.PRINT_COMPRESSED_RASTER_BIT_IMAGE).get(3), 400, 200, 100, 100);
		plain.delete();
		plain.getParentFile().delete();
		options.inDitherMethod = 7;
		// An unknown dither method is thrown as a JposException, not logged.
		assertThrows(JposException.class, () -> service.printBitmap(POSPrinterConst.PTR_S_RECEIPT, png(), 400, -1, options));
	}

	@Test
	public void countsAndPrintsEveryPdfPageThroughBothOverloads() throws Exception {
		String pdf = new File(dir, "two.pdf").getPath();
		try (PDDocument document = new PDDocument()) {
			for (int page = 1; page <= 2; page++) {
				PDPage pdPage = new PDPage(new PDRectangle(288, 144));
				document.addPage(pdPage);
				try (PDPageContentStream content = new PDPageContentStream(document, pdPage)) {
					// PDF coordinates start at the bottom left, so y 72 to 144 is the page's top
					// half. Page n's block is 72n wide, and at width 288 one point maps to one
					// dot.
					content.addRect(0, 72, 72 * page, 72);
					content.fill();
				}
			}
			document.save(pdf);
		}
		assertEquals(2, service.getCountPDFPages(pdf));
		service.printPDF(POSPrinterConst.PTR_S_RECEIPT, pdf, 288, 0, -1, 0);
		// This overload with compress_level 1 sends compressed rows, while the first call sends
		// plain ones, so each command has two pages to read back.
		service.printPDF(POSPrinterConst.PTR_S_RECEIPT, pdf, 288, 0, -1, 1, 0);
		List<boolean[][]> plain = printed(2, PrinterCommand.PRINT_RASTER_BIT_IMAGE_NORMAL);
		List<boolean[][]> compressed = printed(2, PrinterCommand.PRINT_COMPRESSED_RASTER_BIT_IMAGE);
		assertEquals(2, plain.size());
		assertEquals(2, compressed.size());
		for (int page = 1; page <= 2; page++) {
			assertBlock(plain.get(page - 1), 288, 144, 72 * page, 72);
			assertBlock(compressed.get(page - 1), 288, 144, 72 * page, 72);
		}
		// A name not ending in .pdf counts 0 pages and logs 151, while printPDF throws for it.
		assertEquals(0, service.getCountPDFPages(new File(dir, "two.txt").getPath()));
		assertEquals("151. Invalid file name", ActionLogger.GetErrors().get(0));
		assertThrows(JposException.class, () -> service.printPDF(POSPrinterConst.PTR_S_RECEIPT, "two.txt", 288, 0, -1, 0));
	}

	/** An 800x400 PNG, white with a black 200-dot square at the top left. */
	private String png() throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888);
		draw(bitmap, 200);
		File file = new File(dir, "square.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file.getPath();
	}

	private static void draw(Bitmap bitmap, int side) {
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		Paint black = new Paint();
		black.setColor(Color.BLACK);
		canvas.drawRect(0, 0, side, side, black);
	}

	/** Waits until the printer has received count whole images sent with command and decodes them. */
	private List<boolean[][]> printed(int count, byte[] command) throws Exception {
		// Each pass reparses everything received so far; 500 tries 10 ms apart give the printer
		// about 5 seconds.
		for (int i = 0; i < 500; i++) {
			try {
				List<boolean[][]> images = images(p.printer.received(), command);
				if (images.size() >= count) {
					return images;
				}
			} catch (IndexOutOfBoundsException e) {
				// The last image is still arriving.
			}
			Thread.sleep(10);
		}
		fail("fewer than " + count + " images received");
		return null;
	}

	/** Every raster image in d sent with command (plain or compressed), as rows of dots. */
	private static List<boolean[][]> images(byte[] d, byte[] command) {
		List<boolean[][]> images = new ArrayList<>();
		// Every search resumes at p, which the decoding has moved past the image's data.
		for (int p = PrinterStandIn.indexOf(d, command, 0); p >= 0; p = PrinterStandIn.indexOf(d, command, p)) {
			// Bytes 4 and 5 from the command's start give bytes per row, low byte first, and bytes
			// 6 and 7 give the row count. For example, 576 dots is 72 bytes: 72 then 0.
			int bytes = u(d[p + 4]) + 256 * u(d[p + 5]);
			boolean[][] image = new boolean[u(d[p + 6]) + 256 * u(d[p + 7])][bytes * 8];
			p += 8;
			for (boolean[] dots : image) {
				ByteArrayOutputStream row = new ByteArrayOutputStream();
				// A '0' in the command's third byte marks plain rows, copied as they stand.
				if (command[2] == '0') {
					row.write(d, p, bytes);
					p += bytes;
				} else {
					// Each compressed row starts with its length in two bytes, low first, followed
					// by runs up to that end.
					int end = p + 2 + u(d[p]) + 256 * u(d[p + 1]);
					for (p += 2; p < end; ) {
						int n = d[p++];
						// A negative n repeats the next byte 1 - n times and consumes it once: n =
						// -3 gives 4 copies. A non-negative n copies the next n + 1 bytes as they
						// are.
						int count = n < 0 ? 1 - n : n + 1;
						for (int i = 0; i < count; i++) {
							row.write(d[n < 0 ? p : p + i]);
						}
						p += n < 0 ? 1 : count;
					}
				}
				assertEquals(bytes, row.size());
				byte[] r = row.toByteArray();
				for (int x = 0; x < dots.length; x++) {
					// Dots are read most significant bit first: x = 9 tests byte 1 with mask 0x80
					// >> 1 = 0x40.
					dots[x] = (r[x / 8] & 0x80 >> x % 8) != 0;
				}
			}
			images.add(image);
		}
		return images;
	}

	/** The image is width x height dots, black in its top left blockWidth x blockHeight, white elsewhere. */
	private static void assertBlock(boolean[][] image, int width, int height, int blockWidth, int blockHeight) {
		assertEquals(height, image.length);
		assertEquals(width, image[0].length);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Dots within 2 of the block's right or bottom edge are skipped, whole columns and
				// rows of them, so scaling blur at the border never fails the check.
				if (Math.abs(x - blockWidth) > 2 && Math.abs(y - blockHeight) > 2) {
					assertEquals("dot " + x + "," + y, x < blockWidth && y < blockHeight, image[y][x]);
				}
			}
		}
	}

	/**
	 * Makes a byte unsigned, so 0xC8 reads as 200 and not as -56.
	 */
	private static int u(byte b) {
		return b & 0xFF;
	}
}
