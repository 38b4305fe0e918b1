/*
 * Stand-in for the far side of the printer's radios and USB port, the side Robolectric does not
 * have: a printer in Bluetooth range that accepts RFCOMM connects to its address (Rfcomm, a shadow
 * of BluetoothSocket), a printer on the USB bus that takes each bulk OUT transfer and answers on its
 * bulk IN endpoint (UsbPort: Robolectric's connection writes an IN transfer out like an OUT one), a
 * BLE printer whose GATT server takes each written chunk and notifies the replies (Gatt, a shadow
 * of BluetoothGatt.writeCharacteristic), and a Wi-Fi Direct peer that discovery finds and that
 * forms the group when it is connected to (WifiP2p: Robolectric's discoverPeers and requestPeers
 * throw). The bytes go to and from a PrinterStandIn; over Wi-Fi Direct it is reached over TCP.
 */
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public final class RadioStandIn {
	private static final UUID DATA_SERVICE = UUID.fromString("00005500-D102-11E1-9B23-74f07d000000");
	private static final UUID WRITE = UUID.fromString("00005501-D102-11E1-9B23-74f07d000000");
	private static final UUID NOTIFY = UUID.fromString("00005502-D102-11E1-9B23-74f07d000000");

	private static PrinterStandIn printer;
	private static String address;
	private static String name;
	private static final List<Thread> pumps = new CopyOnWriteArrayList<>();

	private RadioStandIn() {
	}

	/** Puts printer in Bluetooth range at address, under name. */
	public static void bluetooth(PrinterStandIn printer, String address, String name) {
		place(printer, address, name);
		ShadowBluetoothDevice device = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
		device.setName(name);
	}

	/** Puts printer in BLE range at address: a GATT client that connects finds its data service. */
	public static void bluetoothLe(PrinterStandIn printer, String address) {
		place(printer, address, null);
		ShadowBluetoothDevice device = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
		device.setGattConnectionInterceptor(RadioStandIn::serveGatt);
	}

	/** Plugs printer into the USB bus: vendor 0x1504, one printer interface with bulk OUT and IN. */
	public static void usb(PrinterStandIn printer) {
		place(printer, null, null);
		UsbInterface port = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_PRINTER, 1, 2);
		port.setEndpoints(new Parcelable[]{new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
				new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
		UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 0);
		configuration.setInterfaces(new Parcelable[]{port});
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1504, 0x0006, 0, 0, 0, null, null, "1.0",
				new UsbConfiguration[]{configuration}, null, false, false, false, false, false).build(new IUsbSerialReader.Default());
		ShadowUsbManager manager = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class));
		manager.addOrUpdateUsbDevice(device, true);
	}

	/** Makes a Wi-Fi Direct peer at address, under name; the printer behind it listens on TCP. */
	public static void wifiDirect(String address, String name) {
		place(null, address, name);
	}

	/** Takes the printer away and stops carrying its bytes. */
	public static void close() {
		pumps.forEach(Thread::interrupt);
		pumps.clear();
		place(null, null, null);
		WifiP2p.channel = null;
		Gatt.refuseEveryOtherWrite = false;
	}

	private static void place(PrinterStandIn printer, String address, String name) {
		RadioStandIn.printer = printer;
		RadioStandIn.address = address;
		RadioStandIn.name = name;
	}

	/** Writes the printer's replies to the service's side of the link. */
	private static void link(PrinterStandIn printer, OutputStream toService) {
		printer.setLink(reply -> {
			try {
				toService.write(reply);
				toService.flush();
			} catch (IOException e) {
				// The link is gone; the service sees that on its side.
			}
		});
	}

	/** The printer's GATT server: the data service, and the connection completing once connectGatt has returned. */
	private static void serveGatt(BluetoothGatt gatt) {
		BluetoothGattService service = new BluetoothGattService(DATA_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
				BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		service.addCharacteristic(notify);
		ShadowBluetoothGatt server = Shadow.extract(gatt);
		server.addDiscoverableService(service);
		server.allowCharacteristicNotification(notify);
		printer.setLink(reply -> {
			notify.setValue(reply);
			server.getGattCallback().onCharacteristicChanged(gatt, notify, reply);
		});
		String at = address;
		new Handler(Looper.getMainLooper()).post(() -> server.notifyConnection(at));
	}

	/**
	 * An RFCOMM connect reaches the printer only at its address; what the service writes reaches
	 * it at once (Robolectric's pipe wakes its reader only on flush, a socket needs none).
	 */
	@Implements(BluetoothSocket.class)
	public static class Rfcomm extends ShadowBluetoothSocket {
		@RealObject
		private BluetoothSocket socket;

		@Implementation
		protected void connect() throws IOException {
			String to = socket.getRemoteDevice().getAddress();
			if (printer == null || !to.equals(address)) {
				throw new IOException("No device answers at " + to);
			}
			super.connect();
			PrinterStandIn connected = printer;
			link(connected, getInputStreamFeeder());
			Thread pump = new Thread(() -> PrinterStandIn.pump(getOutputStreamSink(), connected), "radio-stand-in");
			pump.setDaemon(true);
			pumps.add(pump);
			pump.start();
		}

		@Implementation
		protected OutputStream getOutputStream() {
			return new FilterOutputStream(super.getOutputStream()) {
				@Override
				public void write(byte[] data, int offset, int length) throws IOException {
					out.write(data, offset, length);
					out.flush();
				}
			};
		}
	}

	/**
	 * A bulk OUT transfer is done once the printer has taken it (Robolectric's pipe drops what is
	 * unread when the interface is released); the IN endpoint carries the printer's replies.
	 */
	@Implements(UsbDeviceConnection.class)
	public static class UsbPort extends ShadowUsbDeviceConnection {
		private PipedInputStream fromPrinter;

		@Implementation
		protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
			PipedOutputStream toService = new PipedOutputStream();
			try {
				fromPrinter = new PipedInputStream(toService);
			} catch (IOException e) {
				return false;
			}
			link(printer, toService);
			return super.claimInterface(usbInterface, force);
		}

		@Implementation
		protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
			if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
				printer.receive(Arrays.copyOf(buffer, length));
				return length;
			}
			try {
				return fromPrinter.read(buffer, 0, length);
			} catch (IOException e) {
				return -1;
			}
		}
	}

	/** Each chunk written to the printer's write characteristic reaches the printer. */
	@Implements(BluetoothGatt.class)
	public static class Gatt extends ShadowBluetoothGatt {
		/** Set: the stack is busy on every other write and refuses it, as a busy stack does. */
		public static boolean refuseEveryOtherWrite;
		private static boolean refused;

		@Implementation
		protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
			if (refuseEveryOtherWrite && (refused = !refused)) {
				return false;
			}
			boolean written = super.writeCharacteristic(characteristic);
			if (written) {
				printer.receive(characteristic.getValue());
			}
			return written;
		}
	}

	/** The peer: found by discovery, and connected (the group formed) when asked for by its address. */
	@Implements(WifiP2pManager.class)
	public static class WifiP2p extends ShadowWifiP2pManager {
		private static WifiP2pManager.Channel channel;

		/** The channel the service discovers on, for the test's setConnectionInfo. */
		public static WifiP2pManager.Channel channel() {
			return channel;
		}

		@Implementation
		protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
			WifiP2p.channel = channel;
			new Handler(Looper.getMainLooper()).post(listener::onSuccess);
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
					.putExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST, peers()));
		}

		@Implementation
		protected void requestPeers(WifiP2pManager.Channel channel, WifiP2pManager.PeerListListener listener) {
			new Handler(Looper.getMainLooper()).post(() -> listener.onPeersAvailable(peers()));
		}

		@Implementation
		protected void connect(WifiP2pManager.Channel channel, WifiP2pConfig config, WifiP2pManager.ActionListener listener) {
			super.connect(channel, config, listener);
			if (config.deviceAddress.equalsIgnoreCase(address)) {
				NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						android.net.ConnectivityManager.TYPE_WIFI_P2P, 0, true, NetworkInfo.State.CONNECTED);
				RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
						.putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, connected));
			}
		}

		private static WifiP2pDeviceList peers() {
			WifiP2pDevice peer = new WifiP2pDevice();
			peer.deviceAddress = address;
			peer.deviceName = name;
			peer.status = WifiP2pDevice.AVAILABLE;
			return new WifiP2pDeviceList(new ArrayList<>(List.of(peer)));
		}
	}
}
