/*
 * Opens an RFCOMM socket to one device as a Callable for the executor and returns a BluetoothConnectionInfo
 * on success. The socket is created in the constructor, on the caller's thread, so cancel can
 * close it from outside while call is blocked in connect.
 */
package com.fenvilia.connectivity;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.concurrent.Callable;

class BluetoothConnectCallable implements Callable{
	private final BluetoothDevice device;
	private String connectionType;
	private final BluetoothSocket socket;
	private BluetoothService service;

	public BluetoothConnectCallable(BluetoothService service,BluetoothDevice device,boolean secure){
		this.service=service;
		this.device=device;
		if(secure){
			this.connectionType="Secure";
		}else{
			this.connectionType="Insecure";
		}

		BluetoothSocket btSocket;
		try{
			if(secure){
				btSocket=device.createRfcommSocketToServiceRecord(BluetoothService.SPP_UUID);
			}else{
				btSocket=device.createInsecureRfcommSocketToServiceRecord(BluetoothService.SPP_UUID);
			}
		}catch(IOException e){
				// The IOException passes out of BluetoothService.connect unchanged, not wrapped in
				// an ExecutionException.
				throw sneakyThrow(e);
		}

		this.socket=btSocket;
	}
	
	private BluetoothConnectionInfo connectSocket() throws IOException{
		// Discovery is cancelled first because an ongoing scan slows an RFCOMM connect.
		this.service.adapter.cancelDiscovery();

		try{
			this.socket.connect();
		}catch(IOException e){
			// A failed socket is closed before the error is rethrown, and errors from close are
			// ignored.
			try{
				this.socket.close();
			}catch(IOException closeError){
				;
			}

			throw e;
		}
		
		return new BluetoothConnectionInfo(service,this.socket,this.device,this.connectionType);
	}

	final void cancel(){
		try{
			this.socket.close();
		}catch(IOException e){
			;
		}
	}
	
	@Override
	public Object call() throws IOException{
		return connectSocket();
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T{
		throw (T)thrown;
	}
}
