package mellavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jpos.POSPrinterConst;

/** The printer library's main path, as a caller drives it, against the printer stand-in over TCP. */
@RunWith(RobolectricTestRunner.class)
public class EthernetPathTest {

	@Test
	public void printsTextThroughTheLoaderAndTheEntrysFactory() throws Exception {
		try (TcpPrinter p = new TcpPrinter()) {
			assertTrue(p.service.getClaimed());
			p.service.printNormal(POSPrinterConst.PTR_S_RECEIPT, "Hello\n");
			assertTrue(p.awaitReceived(0, "Hello\n".getBytes()));
			p.service.release();
			assertFalse(p.service.getClaimed());
		}
	}

	@Test
	public void refusesAPrinterThatAnswersAnotherModel() throws Exception {
		try (TcpPrinter p = new TcpPrinter(EpsBXLConfigLoader.PRODUCT_NAME_SPP_R410)) {
			assertFalse(p.service.getClaimed());
			assertEquals("[108. This device cannot be claimed for exclusive access.]", ActionLogger.GetErrors().toString());
		}
	}
}
