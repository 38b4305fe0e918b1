/*
 * Receives the Wi-Fi Direct broadcasts registered by WifiP2pService.start and steers the
 * connection from them. A peer change triggers a peer request, a formed connection triggers a
 * connection-info request, a dropped connection clears the peer list, and a this-device change is
 * stored. The requests answer back through WifiP2pService callbacks on the channel.
 */
package com.fenvilia.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pManager;

class WifiP2pReceiver extends BroadcastReceiver {
	private WifiP2pService service;

	WifiP2pReceiver(WifiP2pService service) {

		this.service = service;
	}

	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
			int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
			if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
				return;
			}
		} else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
			// busy is set while a connection is under way, so peer changes in that time do not
			// restart the connect.
			if ((this.service.manager != null)
					&& (!this.service.busy.get())) {
				this.service.manager.requestPeers(this.service.channel,
						this.service);
			}
		} else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
			if (this.service.manager != null) {
				NetworkInfo networkInfo = intent
						.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
				if (networkInfo.isConnected()) {
					this.service.manager.requestConnectionInfo(
							this.service.channel, this.service);
				} else {
					this.service.peers.clear();
				}
			}
		} else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
			// Read back through getWifiP2pDevice.
			this.service.thisDevice = intent
					.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
		}
	}
}
