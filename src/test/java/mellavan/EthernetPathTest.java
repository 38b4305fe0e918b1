package mellavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jpos.POSPrinterConst;
import jpos.loader.JposServiceConnection;
import jpos.loader.JposServiceLoader;
import standin.PrinterStandIn;

/** The printer library's main path, as a caller drives it, against the printer stand-in over TCP. */
@RunWith(RobolectricTestRunner.class)
public class EthernetPathTest {
	private final RecordingCallbacks callbacks = new RecordingCallbacks();
	private EpsBXLConfigLoader loader;
	private PrinterStandIn printer;

	@Before
	public void setUp() {
		loader = new EpsBXLConfigLoader(RuntimeEnvironment.getApplication());
		loader.removeAllEntries();
		ActionLogger.ClearErrors();
	}

	@After
	public void tearDown() throws Exception {
		printer.close();
	}

	private EpsPOSPrinterService openPrinter(String answeredModel) throws Exception {
		printer = new PrinterStandIn(answeredModel, "WPC1253");
		int port = printer.listen(0);
		loader.addEntry(EpsBXLConfigLoader.PRODUCT_NAME_SPP_R310, EpsBXLConfigLoader.DEVICE_CATEGORY_POS_PRINTER,
				EpsBXLConfigLoader.DEVICE_BUS_ETHERNET, "127.0.0.1:" + port, false);
		JposServiceConnection connection = JposServiceLoader.findService(EpsBXLConfigLoader.PRODUCT_NAME_SPP_R310);
		connection.connect();
		EpsPOSPrinterService service = (EpsPOSPrinterService) connection.getService();
		service.open(EpsBXLConfigLoader.PRODUCT_NAME_SPP_R310, callbacks);
		service.claim(5000);
		return service;
	}

	@Test
	public void printsTextThroughTheLoaderAndTheEntrysFactory() throws Exception {
		EpsPOSPrinterService service = openPrinter("SPP-R310");
		assertTrue(service.getClaimed());
		service.setDeviceEnabled(true);
		service.printNormal(POSPrinterConst.PTR_S_RECEIPT, "Hello\n");
		assertTrue(PrinterStandIn.indexOf(printer.received(), "Hello\n".getBytes(), 0) >= 0);
		service.release();
		service.close();
		assertFalse(service.getClaimed());
		assertNotNull(callbacks.await(jpos.events.OutputCompleteEvent.class, e -> e.getOutputID() == 1));
	}

	@Test
	public void refusesAPrinterThatAnswersAnotherModel() throws Exception {
		EpsPOSPrinterService service = openPrinter("SPP-R410");
		assertFalse(service.getClaimed());
		assertEquals("108. This device cannot be claimed for exclusive access.", ActionLogger.GetErrors().get(0));
	}
}
