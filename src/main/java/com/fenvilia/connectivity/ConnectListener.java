/*
 * Turns the answer to a Wi-Fi Direct connect request into a JavaPOS status event on the service's
 * eventQueue: POWER_ONLINE when the request succeeds, POWER_OFF_OFFLINE when it fails.
 */
package com.fenvilia.connectivity;

import android.net.wifi.p2p.WifiP2pManager;

import jpos.JposConst;
import jpos.events.StatusUpdateEvent;

class ConnectListener implements WifiP2pManager.ActionListener {
	private WifiP2pService service;

	ConnectListener(WifiP2pService service) {

		this.service = service;
	}

	public void onFailure(int reason) {
		try {
			// put blocks while the queue is full, and an interrupt drops the event.
			this.service.eventQueue.put(new StatusUpdateEvent(
					this.service.service, JposConst.JPOS_SUE_POWER_OFF_OFFLINE));
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public void onSuccess() {
		try {
			this.service.eventQueue.put(new StatusUpdateEvent(
					this.service.service, JposConst.JPOS_SUE_POWER_ONLINE));
		} catch (InterruptedException interruptedException) {
		}
	}
}
