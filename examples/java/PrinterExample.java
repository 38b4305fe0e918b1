/*
 * Sends one receipt print through the JavaPOS service to a printer object listening on a local
 * port, then prints the bytes that arrived there. It adds a loader entry whose address points at
 * that port and looks the service up by the same product name. It then follows the JavaPOS order:
 * connect, open, claim, enable, print. It tears down in reverse order before dumping what was
 * received.
 */
import static mellavan.EpsBXLConfigLoader.DEVICE_BUS_ETHERNET;
import static mellavan.EpsBXLConfigLoader.DEVICE_CATEGORY_POS_PRINTER;
import static mellavan.EpsBXLConfigLoader.PRODUCT_NAME_SPP_R310;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jpos.BaseControl;
import jpos.POSPrinterConst;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.loader.JposServiceConnection;
import jpos.loader.JposServiceLoader;
import jpos.services.EventCallbacks;
import jpos.services.POSPrinterService114;
import mellavan.ActionLogger;
import mellavan.EpsBXLConfigLoader;
import standin.PrinterStandIn;

/**
 * The printer library's short example, run under Robolectric against the printer stand-in:
 * mvn -q test -Dtest=PrinterExample
 */
@RunWith(RobolectricTestRunner.class)
public class PrinterExample {

	@Test
	public void printHello() throws Exception {
		PrinterStandIn printer = new PrinterStandIn(PRODUCT_NAME_SPP_R310, "WPC1253");
		// The returned port goes into the entry's address, so the service connects to this
		// listener.
		int port = printer.listen(0);

		EpsBXLConfigLoader loader = new EpsBXLConfigLoader(RuntimeEnvironment.getApplication());
		loader.addEntry(PRODUCT_NAME_SPP_R310, DEVICE_CATEGORY_POS_PRINTER, DEVICE_BUS_ETHERNET, "127.0.0.1:" + port, false);
		// The entry must be added before this lookup, because the lookup is by the same product
		// name.
		JposServiceConnection connection = JposServiceLoader.findService(PRODUCT_NAME_SPP_R310);
		connection.connect();
		POSPrinterService114 service = (POSPrinterService114) connection.getService();
		service.open(PRODUCT_NAME_SPP_R310, new EventCallbacks() {
			public void fireDataEvent(DataEvent e) { }
			public void fireDirectIOEvent(DirectIOEvent e) { }
			public void fireErrorEvent(ErrorEvent e) { System.out.println("Error event " + e.getErrorCodeExtended()); }
			public void fireOutputCompleteEvent(OutputCompleteEvent e) { System.out.println("Output " + e.getOutputID() + " complete"); }
			public void fireStatusUpdateEvent(StatusUpdateEvent e) { System.out.println("Status " + e.getStatus()); }
			public BaseControl getEventSource() { return null; }
		});
		// JavaPOS requires claim (here with a 5000 ms timeout) before setDeviceEnabled, and
		// enabling before printNormal.
		service.claim(5000);
		service.setDeviceEnabled(true);
		// The UnifiedPOS escapes center the line, make it bold, and then return to normal before
		// the Greek line.
		service.printNormal(POSPrinterConst.PTR_S_RECEIPT, "\u001b|cA\u001b|bCHello, printer\u001b|N\nΚαλημέρα\n");
		// Teardown starts only after a newline has arrived or the 1000 limit passes, so it does
		// not cut off the text still being sent.
		printer.awaitReceived("\n".getBytes(), 1000);
		service.release();
		service.close();
		connection.disconnect();
		printer.close();

		StringBuilder dump = new StringBuilder();
		for (byte b : printer.received()) {
			// Bytes 0x20 to 0x7E print as characters and all others in hex. Negative bytes fail
			// the first test, and b & 0xFF drops the sign, so -50 prints as <CE>.
			dump.append(b >= 0x20 && b < 0x7F ? String.valueOf((char) b) : String.format("<%02X>", b & 0xFF));
		}
		System.out.println("The printer received: " + dump);
		System.out.println("Errors: " + ActionLogger.GetErrors());
	}
}
