package mellavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;

import com.fenvilia.connectivity.BluetoothLEService;
import com.fenvilia.connectivity.BluetoothService;
import com.fenvilia.connectivity.ConnectivityManager;
import com.fenvilia.printer.POSCommand;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.time.Duration;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;

import jpos.POSPrinterConst;
import jpos.events.StatusUpdateEvent;
import jpos.loader.JposServiceConnection;
import jpos.loader.JposServiceLoader;
import standin.PrinterStandIn;
import standin.RadioStandIn;

/** Claims over Bluetooth, USB, Bluetooth LE and Wi-Fi Direct, as a caller does, against the printer stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RadioStandIn.Rfcomm.class, RadioStandIn.UsbPort.class, RadioStandIn.Gatt.class, RadioStandIn.WifiP2p.class})
public class RadioPathTest {
	private static final String MAC = "00:11:22:AA:BB:CC";
	private static final String NAME = "SPP-R310_4711";
	private static final String TEXT = "First line\nSecond line\n";
	private final PrinterStandIn printer = new PrinterStandIn(EpsBXLConfigLoader.PRODUCT_NAME_SPP_R310, "WPC1253");
	private EpsBXLConfigLoader loader;
	/** The loader's connection closes its service when collected: it is held, and disconnected after the test. */
	private JposServiceConnection connection;
	private final RecordingCallbacks callbacks = new RecordingCallbacks();

	@Before
	public void setUp() {
		loader = new EpsBXLConfigLoader(RuntimeEnvironment.getApplication());
		loader.removeAllEntries();
		ActionLogger.ClearErrors();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	@After
	public void tearDown() throws Exception {
		// Closed here, not later by the collected connection through another test's link.
		if (connection != null) {
			connection.disconnect();
		}
		RadioStandIn.close();
		printer.close();
	}

	private EpsPOSPrinterService claim(int bus, String address) throws Exception {
		return claim(EpsBXLConfigLoader.PRODUCT_NAME_SPP_R310, bus, address);
	}

	private EpsPOSPrinterService claim(String product, int bus, String address) throws Exception {
		loader.addEntry(product, EpsBXLConfigLoader.DEVICE_CATEGORY_POS_PRINTER, bus, address, false);
		connection = JposServiceLoader.findService(product);
		connection.connect();
		EpsPOSPrinterService service = (EpsPOSPrinterService) connection.getService();
		service.open(product, callbacks);
		service.claim(5000);
		return service;
	}

	/** Runs the main looper, where the asynchronous claims finish, until the claim is done. */
	private static void awaitClaim(EpsPOSPrinterService service) throws InterruptedException {
		for (int i = 0; i < 300 && !service.getClaimed(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(10);
		}
	}

	private void printAndRelease(EpsPOSPrinterService service) throws Exception {
		assertTrue(service.getClaimed());
		service.setDeviceEnabled(true);
		service.printNormal(POSPrinterConst.PTR_S_RECEIPT, TEXT);
		assertTrue(printer.awaitReceived(TEXT.getBytes(), 3000));
		service.release();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void claimsOverBluetooth() throws Exception {
		RadioStandIn.bluetooth(printer, MAC, NAME);
		EpsPOSPrinterService service = claim(EpsBXLConfigLoader.DEVICE_BUS_BLUETOOTH, MAC);
		assertEquals(NAME, ConnectivityManager.getInstance().getDeviceName());
		printAndRelease(service);
		assertFalse(service.getClaimed());
	}

	@Test
	public void aBluetoothPrinterOutsideTheSppLineSetsThePacingItReports() throws Exception {
		PrinterStandIn other = new PrinterStandIn(EpsBXLConfigLoader.PRODUCT_NAME_SRP_Q300, "WPC1253");
		// It leaves the encoding query unanswered: the claim goes on with the code page's encoding.
		other.leaveUnanswered(POSCommand.TRANSMIT_PRINTER_ID_ENCODING_TYPE[2]);
		RadioStandIn.bluetooth(other, MAC, NAME);
		EpsPOSPrinterService service = claim(EpsBXLConfigLoader.PRODUCT_NAME_SRP_Q300, EpsBXLConfigLoader.DEVICE_BUS_BLUETOOTH, MAC);
		assertTrue(ActionLogger.GetErrors().toString(), service.getClaimed());
		// Its capability reply (byte 4 is 2) selects 1024-byte packets with no pause.
		assertEquals(1024, pacing("btPacketSize"));
		assertEquals(0, pacing("btSleepTime"));
		service.release();
	}

	private static int pacing(String name) throws Exception {
		Field field = ConnectivityManager.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.getInt(ConnectivityManager.getInstance());
	}

	@Test
	public void aBluetoothLinkConnectsAgainAfterAFailedConnect() throws Exception {
		BluetoothService link = new BluetoothService(new EpsPOSPrinterService(), new LinkedBlockingQueue<>());
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
		assertThrows(ExecutionException.class, () -> link.connect(device, false, 1000));
		RadioStandIn.bluetooth(printer, MAC, NAME);
		link.connect(device, false, 1000);
		link.write("again".getBytes(), 500, 0);
		assertTrue(printer.awaitReceived("again".getBytes(), 3000));
		link.stop();
	}

	@Test
	public void aBluetoothAddressThatIsNoAddressIsNotClaimed() throws Exception {
		EpsPOSPrinterService service = claim(EpsBXLConfigLoader.DEVICE_BUS_BLUETOOTH, "printer");
		assertFalse(service.getClaimed());
		assertEquals("[111. printer is not a valid Bluetooth address]", ActionLogger.GetErrors().toString());
	}

	@Test
	public void claimsOverUsb() throws Exception {
		RadioStandIn.usb(printer);
		EpsPOSPrinterService service = claim(EpsBXLConfigLoader.DEVICE_BUS_USB, "");
		printAndRelease(service);
		assertFalse(service.getClaimed());
	}

	@Test
	public void claimsOverBluetoothLe() throws Exception {
		RadioStandIn.bluetoothLe(printer, MAC);
		// A busy stack refuses every other write: each chunk is sent again and the rest follow.
		RadioStandIn.Gatt.refuseEveryOtherWrite = true;
		EpsPOSPrinterService service = claim(EpsBXLConfigLoader.DEVICE_BUS_BLUETOOTH_LE, MAC);
		long start = System.nanoTime();
		awaitClaim(service);
		// The 3 s before the handshake pass on the looper's clock; the main thread is not held.
		assertTrue(System.nanoTime() - start < 3_000_000_000L);
		// A status frame in a notification of its own is taken at once, and its event reaches the caller.
		printer.setCoverOpen(true);
		for (int i = 0; i < 100 && !service.getCoverOpen(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
		assertTrue(service.getCoverOpen());
		assertNotNull(callbacks.await(StatusUpdateEvent.class, e -> e.getStatus() == POSPrinterConst.PTR_SUE_COVER_OPEN));
		printer.setCoverOpen(false);
		printAndRelease(service);
		// The printer's answer to the disconnect command closed the link; the claim stays (release in BLE mode).
		assertEquals(ConnectivityManager.ConnectionType.NONE, ConnectivityManager.getInstance().getConnectionType());
		// Its receiver went with it.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
				.noneMatch(r -> r.intentFilter.hasAction(BluetoothLEService.ACTION_GATT_CONNECTED)));
	}

	@Test
	public void claimsOverWifiDirect() throws Exception {
		printer.listen(9100);
		RadioStandIn.wifiDirect(MAC, NAME);
		EpsPOSPrinterService service = claim(EpsBXLConfigLoader.DEVICE_BUS_WIFI_DIRECT, MAC);
		WifiP2pInfo group = new WifiP2pInfo();
		group.groupFormed = true;
		group.groupOwnerAddress = InetAddress.getLoopbackAddress();
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiP2pManager.class))
				.setConnectionInfo(RadioStandIn.WifiP2p.channel(), group);
		awaitClaim(service);
		printAndRelease(service);
		assertFalse(service.getClaimed());
	}
}
