package com.fenvilia.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;

class WifiP2pReceiver extends BroadcastReceiver {
	private WifiP2pService service;

	WifiP2pReceiver(WifiP2pService service) {

		this.service = service;
	}

	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if ("android.net.wifi.p2p.STATE_CHANGED".equals(action)) {
			int state = intent.getIntExtra("wifi_p2p_state", -1);
			// Nothing is done for enabled or any other state; the branch only returns early.
			if (state == 2) {
				return;
			}
		} else if ("android.net.wifi.p2p.PEERS_CHANGED".equals(action)) {
			// Peers are only requested while no connect or job is in progress.
			if ((this.service.manager != null)
					&& (!this.service.busy.get())) {
				this.service.manager.requestPeers(this.service.channel,
						this.service);
			}
		} else if ("android.net.wifi.p2p.CONNECTION_STATE_CHANGE".equals(action)) {
			if (this.service.manager != null) {
				NetworkInfo networkInfo = (NetworkInfo) intent
						.getParcelableExtra("networkInfo");
				if (networkInfo.isConnected()) {
					this.service.manager.requestConnectionInfo(
							this.service.channel, this.service);
				} else {
					// On disconnect the cached peers are dropped so stale entries are not reused.
					this.service.peers.clear();
				}
			}
		} else if ("android.net.wifi.p2p.THIS_DEVICE_CHANGED".equals(action)) {
			this.service.thisDevice = ((WifiP2pDevice) intent
					.getParcelableExtra("wifiP2pDevice"));
		}
	}
}
