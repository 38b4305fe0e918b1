/*
 * Keeps at most one open printer link in a single shared instance. connect picks a link service by
 * the entry's bus name and records the matching connectionType. write, disconnect and
 * getDeviceName then dispatch on that field, so they act only on the link opened last. disconnect
 * stops that link and resets the type to NONE, so repeated calls do nothing more. connect and
 * disconnect are synchronized on the instance.
 */
package com.fenvilia.connectivity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.net.wifi.p2p.WifiP2pDevice;

import com.fenvilia.services.CommonService;

import java.util.concurrent.BlockingQueue;

import jpos.JavaPOSContext;

/**
 * Opens, writes to and closes the one link the printer service uses, by the bus name of its
 * entry: "Bluetooth" (RFCOMM), "Ethernet" and "Wi-Fi" (TCP, "host" or "host:port", port 9100 by
 * default), "USB", "Bluetooth Low Energy" and "Wi-Fi Direct". The last two finish opening
 * asynchronously and then complete the service's claim themselves.
 */
public final class ConnectivityManager {
	public enum ConnectionType {
		NONE, BLUETOOTH, BLUETOOTH_LE, ETHERNET, USB, WIFI, WIFI_DIRECT
	}

	private static final int DEFAULT_PORT = 9100;
	private static final ConnectivityManager instance = new ConnectivityManager();

	/**
	 * The only thing that tells write and disconnect which of the service fields is live.
	 */
	private ConnectionType connectionType = ConnectionType.NONE;
	private BluetoothService bluetoothService;
	private BluetoothLEService bluetoothLEService;
	private NetworkService networkService;
	private UsbService usbService;
	private WifiP2pService wifiP2pService;
	/**
	 * These defaults apply until the setters change them, and only the Bluetooth write uses them.
	 */
	private int btPacketSize = 500;
	private int btSleepTime = 50;

	private ConnectivityManager() {
	}

	public static ConnectivityManager getInstance() {
		return instance;
	}

	public synchronized void connect(CommonService service, BlockingQueue readQueue, BlockingQueue eventQueue,
			String busName, String address, boolean secure, int timeout, String pincode) throws Exception {
		Context context = JavaPOSContext.getInstance().getContext();
		switch (busName) {
			case "Bluetooth":
				// Android rejects an address that is not a valid Bluetooth hardware address with
				// IllegalArgumentException, before any service is created.
				BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
				bluetoothService = new BluetoothService(service, readQueue);
				// A timeout of 0 or less uses the connect overload that takes no timeout.
				if (timeout > 0) {
					bluetoothService.connect(device, secure, timeout);
				} else {
					bluetoothService.connect(device, secure);
				}
				// The type is set only after connect returns, so a failed open leaves
				// connectionType as it was.
				connectionType = ConnectionType.BLUETOOTH;
				break;
			case "Ethernet":
			case "Wi-Fi":
				int colon = address.lastIndexOf(':');
				networkService = new NetworkService(service, readQueue);
				networkService.connect(colon < 0 ? address : address.substring(0, colon),
						colon < 0 ? DEFAULT_PORT : Integer.parseInt(address.substring(colon + 1)));
				connectionType = busName.equals("Wi-Fi") ? ConnectionType.WIFI : ConnectionType.ETHERNET;
				break;
			case "USB":
				usbService = new UsbService(context, service, readQueue);
				usbService.openAnyDevice();
				connectionType = ConnectionType.USB;
				break;
			case "Bluetooth Low Energy":
				bluetoothLEService = new BluetoothLEService(context, service, readQueue, eventQueue);
				// Unlike the cases above, the type is set before the open call, so disconnect
				// still stops this service if the call throws or opening has not finished.
				connectionType = ConnectionType.BLUETOOTH_LE;
				bluetoothLEService.connect(address);
				break;
			case "Wi-Fi Direct":
				wifiP2pService = new WifiP2pService(context, service, readQueue, eventQueue);
				connectionType = ConnectionType.WIFI_DIRECT;
				wifiP2pService.start(address, 0, timeout);
				break;
			default:
				throw new IllegalArgumentException("Unknown device bus: " + busName);
		}
	}

	public ConnectionType getConnectionType() {
		return connectionType;
	}

	/**
	 * With type NONE, or after disconnect, data is dropped without error.
	 */
	public void write(byte[] data) {
		switch (connectionType) {
			case BLUETOOTH:
				// Only the Bluetooth link receives the packet size and pause from the setters,
				// read at each call.
				bluetoothService.write(data, btPacketSize, btSleepTime);
				break;
			case BLUETOOTH_LE:
				bluetoothLEService.write(data);
				break;
			case ETHERNET:
			case WIFI:
				networkService.write(data);
				break;
			case USB:
				usbService.write(data);
				break;
			case WIFI_DIRECT:
				wifiP2pService.write(data);
				break;
			default:
				break;
		}
	}

	public synchronized void disconnect() {
		switch (connectionType) {
			case BLUETOOTH:
				bluetoothService.stop();
				break;
			case BLUETOOTH_LE:
				bluetoothLEService.stop();
				break;
			case ETHERNET:
			case WIFI:
				networkService.stop();
				break;
			case USB:
				usbService.close();
				break;
			case WIFI_DIRECT:
				wifiP2pService.shutdown();
				break;
			default:
				break;
		}
		// Reset after every branch, so a later write is ignored until the next connect.
		connectionType = ConnectionType.NONE;
	}

	/**
	 * The link's device name: the Bluetooth device's, or the one this device has in the Wi-Fi
	 * Direct group; null where the link has none.
	 */
	public String getDeviceName() {
		switch (connectionType) {
			case BLUETOOTH:
				return bluetoothService.getDeviceName();
			case BLUETOOTH_LE:
				return bluetoothLEService.getDeviceName();
			case WIFI_DIRECT:
				// A null group device gives a null name rather than an exception.
				WifiP2pDevice device = wifiP2pService.getWifiP2pDevice();
				return device == null ? null : device.deviceName;
			default:
				return null;
		}
	}

	/**
	 * Takes effect from the next Bluetooth write, and the value is not checked.
	 */
	public void setBTPacketSize(int btPacketSize) {
		this.btPacketSize = btPacketSize;
	}

	public void setBTSleepTime(int btSleepTime) {
		this.btSleepTime = btSleepTime;
	}
}
