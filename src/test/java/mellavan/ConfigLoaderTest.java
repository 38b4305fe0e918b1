/*
 * Every test starts from an empty file by calling newFile and clears ActionLogger, so GetErrors
 * lists only that test's errors. The first test writes three printer entries and changes two of
 * them. It saves, empties memory and reopens, then reads the fields back. Last, it claims one
 * entry through JposServiceLoader against a PrinterStandIn listening on a local port. The second
 * test checks the numbered errors that bad names, a bad category and an unwritable file log.
 */
package mellavan;

import static mellavan.EpsBXLConfigLoader.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jpos.config.JposEntry;
import jpos.loader.JposServiceConnection;
import jpos.loader.JposServiceLoader;
import standin.PrinterStandIn;

/** Printer entries: what addEntry and modifyEntry write reads back, survives saveFile and openFile, and claims. */
@RunWith(RobolectricTestRunner.class)
public class ConfigLoaderTest {
	private EpsBXLConfigLoader loader;

	@Before
	public void setUp() {
		loader = new EpsBXLConfigLoader(RuntimeEnvironment.getApplication());
		loader.newFile();
		ActionLogger.ClearErrors();
	}

	@Test
	public void entriesRoundTripThroughTheFileAndClaim() throws Exception {
		PrinterStandIn printer = new PrinterStandIn(PRODUCT_NAME_SPP_R310, "WPC1253");
		// Port 0 lets the system pick a free port; listen returns the one it chose.
		int port = printer.listen(0);
		loader.addEntry(PRODUCT_NAME_SPP_R200II, DEVICE_CATEGORY_POS_PRINTER, DEVICE_BUS_BLUETOOTH, "00:11:22:33:44:55", false);
		// The placeholder port is replaced below by modifyEntry with the listening printer's port.
		loader.addEntry(PRODUCT_NAME_SPP_R310, DEVICE_CATEGORY_POS_PRINTER, DEVICE_BUS_ETHERNET, "127.0.0.1:1", false);
		loader.addEntry(PRODUCT_NAME_SPP_R410, DEVICE_CATEGORY_POS_PRINTER, DEVICE_BUS_USB, "", false);
		assertTrue(loader.modifyEntry(PRODUCT_NAME_SPP_R310, DEVICE_BUS_WIFI, "127.0.0.1:" + port));
		// This overload also takes the secure flag, which reads back as the entry property
		// "secure".
		assertTrue(loader.modifyEntry(PRODUCT_NAME_SPP_R200II, DEVICE_BUS_BLUETOOTH_LE, "66:55:44:33:22:11", true));
		loader.saveFile();
		// Only the in-memory entries are removed, so whatever openFile returns must have come from
		// the saved file.
		loader.removeAllEntries();
		assertEquals(0, loader.getEntries().size());
		loader.openFile();

		assertEquals(3, loader.getEntries().size());
		assertEquals(DEVICE_CATEGORY_POS_PRINTER, loader.getDeviceCategory(PRODUCT_NAME_SPP_R410));
		assertEquals(PRODUCT_NAME_SPP_R410, loader.getProductName(PRODUCT_NAME_SPP_R410));
		assertEquals(DEVICE_BUS_USB, loader.getDeviceBus(PRODUCT_NAME_SPP_R410));
		assertEquals(DEVICE_BUS_BLUETOOTH_LE, loader.getDeviceBus(PRODUCT_NAME_SPP_R200II));
		assertEquals("66:55:44:33:22:11", loader.getAddress(PRODUCT_NAME_SPP_R200II));
		JposEntry bluetooth = (JposEntry) loader.getEntries().stream()
				.filter(e -> ((JposEntry) e).getLogicalName().equals(PRODUCT_NAME_SPP_R200II)).findFirst().get();
		assertEquals("true", bluetooth.getPropertyValue("secure"));
		assertEquals(DEVICE_BUS_WIFI, loader.getDeviceBus(PRODUCT_NAME_SPP_R310));

		JposServiceConnection connection = JposServiceLoader.findService(PRODUCT_NAME_SPP_R310);
		connection.connect();
		EpsPOSPrinterService service = (EpsPOSPrinterService) connection.getService();
		service.open(PRODUCT_NAME_SPP_R310, new RecordingCallbacks());
		service.claim(5000);
		// The logged errors are the failure message, so a refused claim shows why.
		assertTrue(ActionLogger.GetErrors().toString(), service.getClaimed());
		// Teardown runs in reverse order: the service is closed, then the connection, then the
		// listening printer.
		service.close();
		connection.disconnect();
		printer.close();
	}

	@Test
	public void badNamesAndCategoriesAreLogged() {
		// The empty name logs 104, and the second add of the same R310 name logs 105 while the
		// first is accepted. Category 9 logs 100.
		loader.addEntry("", DEVICE_CATEGORY_POS_PRINTER, DEVICE_BUS_USB, "", false);
		loader.addEntry(PRODUCT_NAME_SPP_R310, DEVICE_CATEGORY_POS_PRINTER, DEVICE_BUS_USB, "", false);
		loader.addEntry(PRODUCT_NAME_SPP_R310, DEVICE_CATEGORY_POS_PRINTER, DEVICE_BUS_USB, "", false);
		loader.addEntry("Drawer", 9, DEVICE_BUS_USB, "", false);
		assertEquals("[104. Invalid logical name, 105. Invalid logical name, 100. Invalid device category]",
				ActionLogger.GetErrors().toString());

		// A file that cannot be written is an error, not a silent loss.
		new File(RuntimeEnvironment.getApplication().getFilesDir(), "jpos.xml").mkdirs();
		loader.saveFile();
		// The directory named jpos.xml stops saveFile from writing the file, and its error is the
		// fourth logged, after the three above, so it sits at index 3.
		assertTrue(ActionLogger.GetErrors().toString(), ActionLogger.GetErrors().get(3).startsWith("112. "));
	}
}
