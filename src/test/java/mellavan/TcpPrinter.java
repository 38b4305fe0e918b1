package mellavan;

import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import jpos.loader.JposServiceConnection;
import jpos.loader.JposServiceLoader;
import standin.PrinterStandIn;

/** An SPP-R310 entry opened, claimed and enabled as a caller does it, against the printer stand-in over TCP. */
final class TcpPrinter implements AutoCloseable {
	final RecordingCallbacks callbacks = new RecordingCallbacks();
	final PrinterStandIn printer;
	final EpsPOSPrinterService service;
	/** Held while the printer is used: the loader's connection closes its service when collected. */
	private final JposServiceConnection connection;

	TcpPrinter() throws Exception {
		this(EpsBXLConfigLoader.PRODUCT_NAME_SPP_R310);
	}

	/** The stand-in answers as answeredModel; the device is enabled when the claim succeeds. */
	TcpPrinter(String answeredModel) throws Exception {
		this(new PrinterStandIn(answeredModel, "WPC1253"));
	}

	TcpPrinter(PrinterStandIn printer) throws Exception {
		this.printer = printer;
		EpsBXLConfigLoader loader = new EpsBXLConfigLoader(RuntimeEnvironment.getApplication());
		loader.removeAllEntries();
		ActionLogger.ClearErrors();
		loader.addEntry(EpsBXLConfigLoader.PRODUCT_NAME_SPP_R310, EpsBXLConfigLoader.DEVICE_CATEGORY_POS_PRINTER,
				EpsBXLConfigLoader.DEVICE_BUS_ETHERNET, "127.0.0.1:" + printer.listen(0), false);
		connection = JposServiceLoader.findService(EpsBXLConfigLoader.PRODUCT_NAME_SPP_R310);
		connection.connect();
		service = (EpsPOSPrinterService) connection.getService();
		service.open(EpsBXLConfigLoader.PRODUCT_NAME_SPP_R310, callbacks);
		service.claim(5000);
		if (service.getClaimed()) {
			service.setDeviceEnabled(true);
			assertTrue(awaitReceived(0, com.fenvilia.printer.PrinterCommand.AUTOMATIC_STATUS_BACK_ENABLED));
		}
	}

	int mark() {
		return printer.received().length;
	}

	/** The bytes the printer received since mark. */
	byte[] since(int mark) {
		byte[] all = printer.received();
		return Arrays.copyOfRange(all, mark, all.length);
	}

	/** Waits until length bytes arrived since mark, and returns the bytes since mark. */
	byte[] awaitSince(int mark, int length) throws InterruptedException {
		for (int i = 0; i < 300 && since(mark).length < length; i++) {
			Thread.sleep(10);
		}
		return since(mark);
	}

	/** Waits until the bytes since mark hold expected. */
	boolean awaitReceived(int mark, byte[] expected) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			if (PrinterStandIn.indexOf(since(mark), expected, 0) >= 0) {
				return true;
			}
			Thread.sleep(10);
		}
		return false;
	}

	@Override
	public void close() throws Exception {
		service.close();
		connection.disconnect();
		printer.close();
	}
}
