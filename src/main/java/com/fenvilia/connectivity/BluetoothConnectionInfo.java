/*
 * Carries the connected socket, its device and the Secure or Insecure label from BluetoothConnectCallable
 * back to BluetoothService.connect through the Future.
 */
package com.fenvilia.connectivity;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

class BluetoothConnectionInfo{
	private BluetoothService service;
	final BluetoothSocket socket;
	final BluetoothDevice device;
	final String connectionType;

	public BluetoothConnectionInfo(BluetoothService service,BluetoothSocket socket,BluetoothDevice device,String connectionType){
		this.socket=socket;
		this.device=device;
		this.connectionType=connectionType;
	}
}
