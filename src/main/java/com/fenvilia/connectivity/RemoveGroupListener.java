/*
 * Finishes shutdown once the Wi-Fi Direct group removal is answered: on success it stops and drops
 * any open network link, and on either outcome it quits the channel's callback thread.
 */
package com.fenvilia.connectivity;

import android.net.wifi.p2p.WifiP2pManager;

class RemoveGroupListener implements WifiP2pManager.ActionListener {
	private WifiP2pService service;

	RemoveGroupListener(WifiP2pService service) {

		this.service = service;
	}

	public void onSuccess() {
		if (this.service.network != null) {
			this.service.network.stop();

			this.service.network = null;
		}
		// The answer to removeGroup is the channel's last callback.
		this.service.callbackThread.quitSafely();
	}

	public void onFailure(int reason) {
		this.service.callbackThread.quitSafely();
	}
}
