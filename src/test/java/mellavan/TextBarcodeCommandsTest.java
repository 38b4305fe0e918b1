/*
 * Checks, byte for byte, the ESC/POS stream the service writes for text with UnifiedPOS escapes,
 * for barcodes and 2D codes, and for device commands. Each step takes a mark, calls the service,
 * then compares what arrived since the mark with an array built by bytes(). Refused calls are
 * checked through ActionLogger's error list.
 */
package mellavan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;

import jpos.POSPrinterConst;

/** Text, barcodes and device commands reach the printer as its ESC/POS commands. */
@RunWith(RobolectricTestRunner.class)
public class TextBarcodeCommandsTest {
	private static final int RECEIPT = POSPrinterConst.PTR_S_RECEIPT;
	private TcpPrinter p;

	@Before
	public void setUp() throws Exception {
		p = new TcpPrinter();
	}

	@After
	public void tearDown() throws Exception {
		p.close();
	}

	/**
	 * Strings are encoded as windows-1253 so Greek matches the printer's code page. A Character or
	 * Integer is written as its low 8 bits, so 162 becomes 0xA2.
	 */
	private static byte[] bytes(Object... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Object part : parts) {
			if (part instanceof String) {
				out.writeBytes(((String) part).getBytes(Charset.forName("windows-1253")));
			} else if (part instanceof byte[]) {
				out.writeBytes((byte[]) part);
			} else {
				out.write(part instanceof Character ? (Character) part : (Integer) part);
			}
		}
		return out.toByteArray();
	}

	/** Checks the printer got exactly expected since mark. */
	private void assertSent(int mark, byte[] expected) throws InterruptedException {
		// Waits for at least the expected length, then demands an exact match, so extra bytes fail
		// as well as missing ones.
		assertArrayEquals(expected, p.awaitSince(mark, expected.length));
	}

	@Test
	public void textEscapesBecomeCommandsAndGreekIsWindows1253() throws Exception {
		int mark = p.mark();
		p.service.printNormal(RECEIPT, "\u001b|cA\u001b|bC\u001b|2CΚαλημέρα\u001b|rvC\u001b|N 1\n\u001b|3lF\u001b|90P");
		// cA, bC and 2C become ESC a 1, ESC E 1 and GS ! 0x10. rvC and N together turn bold,
		// underline and size off. 3lF becomes ESC d 3 and 90P becomes GS V 66 0.
		assertSent(mark, bytes(0x1B, 'a', 1, 0x1B, 'E', 1, 0x1D, '!', 0x10, "Καλημέρα",
				0x1B, 'E', 0, 0x1B, '-', 0, 0x1D, '!', 0, " 1\n", 0x1B, 'd', 3, 0x1D, 'V', 66, 0, 0x1D, 'I', 66));

		mark = p.mark();
		p.service.printNormalEps(RECEIPT, "Eps", 2, 2, 2, 0, 0x11);
		assertSent(mark, bytes(0x1B, 'a', 1, 0x1B, 'M', 1, 0x1B, '-', 1, 0x1B, 'E', 1, 0x1D, 'B', 0, 0x1D, '!', 0x11,
				"Eps", 0x1D, 'I', 66));

		mark = p.mark();
		p.service.printImmediate(RECEIPT, "\u001b|lATotal\u001b|rA9.99");
		// Both parts are padded to one 42-column row: 5 + 33 + 4 = 42.
		assertSent(mark, bytes("Total" + " ".repeat(33) + "9.99\n", 0x1D, 'I', 66));
		// Each line is padded on its own; a left part longer than a row keeps all its text.
		String longLeft = "L".repeat(45);
		mark = p.mark();
		// The 45-character left part runs into a second row, so 45 + 35 + 4 = 84 fills two rows.
		p.service.printImmediate(RECEIPT, "\u001b|lATax\u001b|rA1.00\n\u001b|lATotal\u001b|rA9.99\n\u001b|lA" + longLeft + "\u001b|rA5.00");
		assertSent(mark, bytes("Tax" + " ".repeat(35) + "1.00\nTotal" + " ".repeat(33) + "9.99\n"
				+ longLeft + " ".repeat(35) + "5.00\n", 0x1D, 'I', 66));

		mark = p.mark();
		p.service.printRawData("raw");
		p.service.printNormal(RECEIPT, "");
		p.service.setDeviceEnabled(false);
		p.service.printNormal(RECEIPT, "off");
		// The empty text and the print while disabled are refused, not sent.
		assertSent(mark, bytes("raw", 0x1D, 'I', 66));
		assertEquals("[203. Specified text is null or length is zero., 202. The device is not enabled.]",
				ActionLogger.GetErrors().toString());
	}

	@Test
	public void barcodesAndTwoDimensionalCodes() throws Exception {
		int mark = p.mark();
		p.service.printBarCode(RECEIPT, "01234567890", POSPrinterConst.PTR_BCS_UPCA, 162, 3, -2, -13);
		// Alignment -2 becomes ESC a 1 and text position -13 becomes GS H 2. The 11 after GS k 65
		// is the data length.
		assertSent(mark, bytes(0x1D, 'h', 162, 0x1D, 'w', 3, 0x1D, 'f', 0, 0x1B, 'a', 1, 0x1D, 'H', 2,
				0x1D, 'k', 65, 11, "01234567890", 0x1D, 'I', 66));
		mark = p.mark();
		p.service.printBarCode(RECEIPT, "AB12", POSPrinterConst.PTR_BCS_Code128_Parsed, 162, 3, -2, -13);
		assertSent(mark, bytes(0x1D, 'h', 162, 0x1D, 'w', 3, 0x1D, 'f', 0, 0x1B, 'a', 1, 0x1D, 'H', 2,
				0x1D, 'k', 73, 4, "AB12", 0x1D, 'I', 66));
		int[][] codes = {{POSPrinterConst.PTR_BCS_PDF417, 48}, {POSPrinterConst.PTR_BCS_QRCODE, 49},
				{POSPrinterConst.PTR_BCS_DATAMATRIX, 54}, {POSPrinterConst.PTR_BCS_MAXICODE, 50}};
		for (int[] code : codes) {
			mark = p.mark();
			p.service.printBarCode(RECEIPT, "2D", code[0], 3, 3, -1, -11);
			// The store length is 3 plus the data, 5 for "2D", and the print command uses 81 in
			// place of 80. Containment is checked because other bytes come first.
			byte[] store = bytes(0x1D, '(', 'k', 5, 0, code[1], 80, 48, "2D", 0x1D, '(', 'k', 3, 0, code[1], 81, 48, 0x1D, 'I', 66);
			assertTrue(p.awaitReceived(mark, store));
		}
		mark = p.mark();
		// This Code 39 call sends nothing and logs an error starting with 199, and the next print
		// still goes through.
		p.service.printBarCode(RECEIPT, "abc", POSPrinterConst.PTR_BCS_Code39, 50, 2, -1, -11);
		p.service.printNormal(RECEIPT, "next");
		assertSent(mark, bytes("next", 0x1D, 'I', 66));
		assertTrue(ActionLogger.GetErrors().get(0).startsWith("199."));
	}

	@Test
	public void deviceCommands() throws Exception {
		File firmware = File.createTempFile("firmware", ".bin");
		Files.write(firmware.toPath(), new byte[]{9, 8, 7, 6});
		int mark = p.mark();
		p.service.cutPaper(100);
		p.service.cutPaper(50);
		p.service.markFeed(POSPrinterConst.PTR_MF_TO_NEXT_TOF);
		p.service.setCharacterSet(1253);
		p.service.clearPrintArea();
		p.service.setPageModePrintArea("0,0,576,400");
		p.service.setPageModePrintArea("1,2,3");
		p.service.pageModePrint(POSPrinterConst.PTR_PM_PAGE_MODE);
		p.service.printLine("", 1, 0, 8, 16, 2);
		p.service.updateFirmware(firmware.getPath());
		p.service.updateFirmware(firmware.getPath() + ".missing.bin");
		p.service.updateFirmware("firmware.txt");
		// The raster is 72 bytes (576 dots) wide and 2 rows high, with bytes 1 and 2 of each row
		// set after the 4 header bytes.
		byte[] line = new byte[4 + 72 * 2];
		line[0] = 72;
		line[2] = 2;
		line[5] = line[5 + 72] = (byte) 0xFF;
		line[6] = line[6 + 72] = (byte) 0xFF;
		// ESC W takes little-endian pairs: 64 + 2*256 = 576 and 144 + 256 = 400. The firmware
		// bytes 9, 8, 7, 6 come last, with no trailer.
		assertSent(mark, bytes(0x1D, 'V', 65, 0, 0x1D, 'V', 66, 0, 0x1D, 0x0C, 0x1B, 't', 47, 0x18,
				0x1B, 'L', 0x1B, 'W', 0, 0, 0, 0, 64, 2, 144, 1, 0x1D, 'v', '0', 0, line, 0x1D, 'I', 66, 9, 8, 7, 6));
		assertEquals(1253, p.service.getCharacterSet());
		assertEquals("0,0,576,400", p.service.getPageModePrintArea());
		// In call order: the three-value area, the missing file and the .txt file.
		assertEquals("[156. Invalid parameter., 163. Invalid parameter., 162. Invalid parameter.]",
				ActionLogger.GetErrors().toString());
	}
}
