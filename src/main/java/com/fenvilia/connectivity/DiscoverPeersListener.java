/*
 * Reports a failed peer discovery as a POWER_OFF_OFFLINE status event on the service's eventQueue;
 * success posts nothing, and found peers arrive later through WifiP2pReceiver.
 */
package com.fenvilia.connectivity;

import android.net.wifi.p2p.WifiP2pManager;

import jpos.JposConst;
import jpos.events.StatusUpdateEvent;

class DiscoverPeersListener implements WifiP2pManager.ActionListener {
	private WifiP2pService service;

	DiscoverPeersListener(WifiP2pService service) {

		this.service = service;
	}

	public void onSuccess() {
	}

	public void onFailure(int reason) {
		try {
			this.service.eventQueue.put(new StatusUpdateEvent(
					this.service.service, JposConst.JPOS_SUE_POWER_OFF_OFFLINE));
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
