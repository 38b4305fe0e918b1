/*
 * Carries the connected socket, its device and the Secure or Insecure label from ConnectCallable
 * back to BluetoothService.connect through the Future.
 */
package com.fenvilia.connectivity;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

class BluetoothService$ConnectionInfo{
	private BluetoothService service;
	final BluetoothSocket socket;
	final BluetoothDevice device;
	final String connectionType;

	public BluetoothService$ConnectionInfo(BluetoothService service,BluetoothSocket socket,BluetoothDevice device,String connectionType){
		this.socket=socket;
		this.device=device;
		this.connectionType=connectionType;
	}
}
