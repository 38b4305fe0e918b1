/*
 * Drives EpsPOSPrinterService the way a caller would, over TCP to PrinterStandIn, and checks the
 * bytes that arrive and the numbered errors in ActionLogger. The cases are printing and release on
 * a claimed service, and a loader entry without an address. Two cases cover claims refused for a
 * wrong model or an unanswered code page query. The last shows a NetworkService link that connects
 * again after a failed connect.
 */
package mellavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.fenvilia.connectivity.NetworkService;
import com.fenvilia.printer.PrinterCommand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;

import jpos.JposException;
import jpos.POSPrinterConst;
import jpos.config.JposEntry;
import jpos.loader.JposServiceConnection;
import jpos.loader.JposServiceLoader;
import standin.PrinterStandIn;

/** The printer library's main path, as a caller drives it, against the printer stand-in over TCP. */
@RunWith(RobolectricTestRunner.class)
public class EthernetPathTest {

	@Test
	public void printsTextThroughTheLoaderAndTheEntrysFactory() throws Exception {
		try (TcpPrinter p = new TcpPrinter()) {
			assertTrue(p.service.getClaimed());
			// The text must reach the printer as the exact bytes given.
			p.service.printNormal(POSPrinterConst.PTR_S_RECEIPT, "Hello\n");
			assertTrue(p.awaitReceived(0, "Hello\n".getBytes()));
			p.service.release();
			assertFalse(p.service.getClaimed());
			// Release is expected to send the three bytes 0x1D 'a' 0 after the claim ends.
			assertTrue(p.awaitReceived(0, new byte[]{0x1D, 'a', 0}));
		}
	}

	@Test
	public void anEntryMissingItsAddressGetsNoService() throws Exception {
		EpsBXLConfigLoader loader = new EpsBXLConfigLoader(RuntimeEnvironment.getApplication());
		loader.newFile();
		ActionLogger.ClearErrors();
		loader.addEntry(EpsBXLConfigLoader.PRODUCT_NAME_SPP_R310, EpsBXLConfigLoader.DEVICE_CATEGORY_POS_PRINTER,
				EpsBXLConfigLoader.DEVICE_BUS_ETHERNET, "127.0.0.1:9100", false);
		((JposEntry) loader.getEntries().get(0)).removeProperty("address");
		JposServiceConnection connection = JposServiceLoader.findService(EpsBXLConfigLoader.PRODUCT_NAME_SPP_R310);
		// Whether or not connect throws, the test requires no service and exactly error 123.
		try {
			connection.connect();
		} catch (JposException expected) {
			// The loader refuses a factory that made no service.
		}
		assertNull(connection.getService());
		assertEquals("[123. Could not establish a connection to the corresponding JavaPOS Service.]", ActionLogger.GetErrors().toString());
	}

	@Test
	public void refusesAPrinterThatAnswersAnotherModel() throws Exception {
		// The printer here answers as SPP-R410, so claiming the R310 entry fails and logs 108.
		try (TcpPrinter p = new TcpPrinter(EpsBXLConfigLoader.PRODUCT_NAME_SPP_R410)) {
			assertFalse(p.service.getClaimed());
			assertEquals("[108. This device cannot be claimed for exclusive access.]", ActionLogger.GetErrors().toString());
		}
	}

	@Test
	public void aPrinterThatLeavesTheCodePageUnansweredIsRefusedInTime() throws Exception {
		PrinterStandIn noCodePage = new PrinterStandIn(EpsBXLConfigLoader.PRODUCT_NAME_SPP_R310, "WPC1253");
		// The printer gives no reply to the query with this command byte, so claim must give up
		// and return unclaimed with 108 in time for the test to finish.
		noCodePage.leaveUnanswered(PrinterCommand.TRANSMIT_PRINTER_ID_CODE_PAGE[2]);
		try (TcpPrinter p = new TcpPrinter(noCodePage)) {
			assertFalse(p.service.getClaimed());
			assertEquals("[108. This device cannot be claimed for exclusive access.]", ActionLogger.GetErrors().toString());
		}
	}

	@Test
	public void aTcpLinkConnectsAgainAfterAFailedConnect() throws Exception {
		// A port bound and then closed at once very likely has no listener, so the first connect
		// fails.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		int closedPort = closed.getLocalPort();
		closed.close();
		PrinterStandIn printer = new PrinterStandIn(EpsBXLConfigLoader.PRODUCT_NAME_SPP_R310, "WPC1253");
		int port = printer.listen(0);
		NetworkService link = new NetworkService(new EpsPOSPrinterService(), new LinkedBlockingQueue<>());
		// The connect failure reaches the caller as an ExecutionException, and the same link
		// object is then reused.
		assertThrows(ExecutionException.class, () -> link.connect("127.0.0.1", closedPort));
		link.connect("127.0.0.1", port);
		link.write("again".getBytes());
		// The data must arrive within 3000 ms, proving the second connect gave a working socket.
		assertTrue(printer.awaitReceived("again".getBytes(), 3000));
		link.stop();
		printer.close();
	}
}
