/*
 * Drives a printer link over Wi-Fi Direct, from discovery through to data transfer. start
 * registers WifiP2pReceiver and begins peer discovery; the receiver requests peers only while not
 * busy, and a non-empty answer starts a connect to the configured address. Once a group forms,
 * onConnectionInfoAvailable opens a NetworkService to the group owner on port 9100 and runs
 * ExecuteRunnablesTask on a single worker thread. The busy flag spans the time from the connect
 * until that work ends, and status events go to eventQueue. shutdown unregisters the receiver,
 * removes the group and stops the worker, and the removal callback then ends the callback thread.
 */
package com.fenvilia.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.HandlerThread;

import com.fenvilia.services.CommonService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A class that controls the communication with the printer over Wifi Direct,
 * implementing the ConnectionInfoListener interface to answer the Wifi Direct
 * API connection info.
 * <p>
 * Once it is connected, a network communication module is created to establish
 * the connection to the group owner, and the pending work is run in a worker
 * thread.
 * </p>
 */
public class WifiP2pService implements
		WifiP2pManager.ConnectionInfoListener, WifiP2pManager.PeerListListener {

	private static final String logTag = WifiP2pService.class.getSimpleName();

	private final Context context;
	private final BlockingQueue networkQueue;

	private BroadcastReceiver receiver;

	final WifiP2pManager manager;
	final WifiP2pManager.Channel channel;

	/**
	 * Latest peer list; replaced on each answer and cleared when the connection drops.
	 */
	final List peers;

	final CommonService service;
	/**
	 * Current link to the group owner, or null; replaced for each formed group and stopped on
	 * group removal.
	 */
	NetworkService network;

	final BlockingQueue eventQueue;
	WifiP2pDevice thisDevice;

	private String deviceAddress;
	private int port;
	private int timeoutMs;

	/**
	 * True from a connect request until the pending work has run or failed; WifiP2pReceiver checks
	 * it before requesting peers.
	 */
	final AtomicBoolean busy;
	private ExecutorService executor;
	final HandlerThread callbackThread;

	public WifiP2pService(Context context, CommonService service,
			BlockingQueue networkQueue, BlockingQueue eventQueue) {

		this.receiver = new WifiP2pReceiver(this);

		this.peers = new ArrayList();
		this.busy = new AtomicBoolean();

		this.manager = (WifiP2pManager) context
				.getSystemService(Context.WIFI_P2P_SERVICE);
		// Callbacks for this channel are delivered on its own looper thread, not the main thread,
		// since onConnectionInfoAvailable waits there for the claim to finish.
		// Without Wi-Fi Direct there is no manager, and initialize below throws as before.
		this.callbackThread = new HandlerThread(logTag);
		if (this.manager != null) {
			this.callbackThread.start();
		}
		this.channel = this.manager.initialize(context,
				this.callbackThread.getLooper(), null);

		this.context = context;
		this.service = service;

		this.networkQueue = networkQueue;
		this.eventQueue = eventQueue;
	}

	private String getDeviceStatus(int deviceStatus) {

		String retval;

		switch (deviceStatus) {
		case WifiP2pDevice.CONNECTED:
			retval = "Connected";
			break;
		case WifiP2pDevice.INVITED:
			retval = "Invited";
			break;
		case WifiP2pDevice.FAILED:
			retval = "Failed";
			break;
		case WifiP2pDevice.AVAILABLE:
			retval = "Available";
			break;
		case WifiP2pDevice.UNAVAILABLE:
			retval = "Unavailable";
			break;
		default:
			retval = "Unknown";
		}
		return retval;
	}

	private String getFailureReasonString(int reason) {

		String retval;

		switch (reason) {
		case WifiP2pManager.ERROR:
			retval = "ERROR";
			break;
		case WifiP2pManager.P2P_UNSUPPORTED:
			retval = "P2P_UNSUPPORTED";
			break;
		case WifiP2pManager.BUSY:
			retval = "BUSY";
			break;
		default:
			retval = null;
		}
		return retval;
	}

	private String getStateString(int state) {

		String retval;

		switch (state) {
		case WifiP2pManager.WIFI_P2P_STATE_DISABLED:
			retval = "WIFI_P2P_STATE_DISABLED";
			break;
		case WifiP2pManager.WIFI_P2P_STATE_ENABLED:
			retval = "WIFI_P2P_STATE_ENABLED";
			break;
		default:
			retval = null;
		}
		return retval;
	}

	final void shutdown() {

		// unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
		// as when start never ran, and that case is ignored.
		try {
			this.context.unregisterReceiver(this.receiver);
		} catch (IllegalArgumentException e) {
		}
		this.manager.removeGroup(this.channel, new RemoveGroupListener(this));

		if (this.executor != null) {
			// shutdownNow interrupts the worker, and the loop below polls every 100 ms until it
			// exits; an interrupt of this thread ends the wait early.
			this.executor.shutdownNow();

			try {
				while (!this.executor.awaitTermination(100L,
						TimeUnit.MILLISECONDS))
					;
			} catch (InterruptedException e) {
			}
			this.executor = null;
		}
	}

	final void start(String deviceAddress, int groupOwnerIntent, int timeoutMs) {

		this.deviceAddress = deviceAddress;
		// Fixed port used by onConnectionInfoAvailable to reach the group owner.
		this.port = 9100;

		this.timeoutMs = timeoutMs;

		IntentFilter itFilter = new IntentFilter();
		itFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
		itFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
		itFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
		itFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
		// Registered before discovery starts so that the peer-changed broadcast discovery triggers
		// is not missed.
		this.context.registerReceiver(this.receiver, itFilter);

		this.manager.discoverPeers(this.channel, new DiscoverPeersListener(
				this));
	}

	final void write(byte[] data) {
		// Read once into a local so that RemoveGroupListener setting the field to null between the
		// check and the use cannot cause a NullPointerException; writes made with no link are
		// dropped.
		NetworkService network = this.network;
		if (network != null) {
			network.write(data);
		}
	}

	WifiP2pDevice getWifiP2pDevice() {
		return this.thisDevice;
	}

	public void onConnectionInfoAvailable(WifiP2pInfo p2pInfo) {
		// When no group is formed nothing is done, and busy keeps its value.
		if (p2pInfo.groupFormed) {
			try {
				// Runs on the channel's thread and blocks it until the pending work finishes or
				// times out. A link and worker from an earlier delivery are closed first.
				if (this.network != null) {
					this.network.stop();
				}
				if (this.executor != null) {
					this.executor.shutdownNow();
				}
				this.network = new NetworkService(this.service,
						this.networkQueue);
				this.network.connect(p2pInfo.groupOwnerAddress
						.getHostAddress(), this.port);

				ExecuteRunnablesTask executeRunnablesTask = new ExecuteRunnablesTask(
						this);

				ExecutorService executor = Executors.newSingleThreadExecutor();
				this.executor = executor;
				// With timeoutMs 5000 the call waits at most 5 s; on timeout the exception is
				// swallowed and the task keeps running on the worker.
				if (this.timeoutMs > 0) {
					executor.submit(executeRunnablesTask).get(
							this.timeoutMs, TimeUnit.MILLISECONDS);
				} else {
					executor.submit(executeRunnablesTask).get();
				}
			} catch (InterruptedException e) {
			} catch (ExecutionException e) {
			} catch (TimeoutException e) {
			} finally {
				// Cleared however the block exits, so the next peer change can start another
				// connect.
				this.busy.set(false);
			}
		}
	}

	public void onPeersAvailable(WifiP2pDeviceList peersList) {
		this.peers.clear();
		this.peers.addAll(peersList.getDeviceList());

		// An empty list starts nothing and leaves busy as it was.
		if (this.peers.size() != 0) {
			this.busy.set(true);

			WifiP2pConfig config = new WifiP2pConfig();
			// Connects to the address given to start, not to a listed peer; the list only triggers
			// it, so three peers found still give one connect.
			config.deviceAddress = this.deviceAddress;
			config.wps.setup = WpsInfo.KEYPAD;
			this.manager.connect(this.channel, config, new ConnectListener(
					this));
		}
	}
}
