/*
 * Reads from a connected Bluetooth socket and queues what arrives. Although it is a Thread, it
 * runs as a task on BluetoothService's executor, so the interrupt checked in run belongs to the
 * worker and is set by shutdownNow. BluetoothService.write uses its outputStream directly.
 */
package com.fenvilia.connectivity;

import android.bluetooth.BluetoothSocket;

import com.fenvilia.util.BXLUtility;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jpos.JposConst;

class BluetoothConnectedThread extends Thread{
	final OutputStream outputStream;
	final BluetoothService service;
	private BluetoothSocket socket;
	private InputStream inputStream;

	public BluetoothConnectedThread(BluetoothService service,BluetoothSocket socket){
		this.service=service;
		this.socket=socket;
		InputStream input=null;
		OutputStream output=null;

		try{
			input=socket.getInputStream();
			output=this.socket.getOutputStream();
		}catch(IOException e){
			// If getting a stream fails, both streams stay null.
			;
		}

		this.inputStream=input;
		this.outputStream=output;
	}

	public final void cancel(){
		try{
			this.socket.close();
		}catch(IOException e){
			;
		}

	}

	final void write(byte[] data){
		try{
			for(int offset=0;offset<data.length;offset+=this.service.getPacketSize()){
				this.outputStream.write(data,offset,offset+this.service.getPacketSize()>data.length?data.length-offset:this.service.getPacketSize());
				if(offset+this.service.getPacketSize()<data.length){
					try{
						sleep((long)this.service.getBTSleepTime());
					}catch(InterruptedException e){
						;
					}
				}
			}
		}catch(IOException e){
			;
		}
	}

	@Override
	public void run(){
		byte[] buffer=new byte[1024];
		try{
			do{
				if(Thread.currentThread().isInterrupted()){
					return;
				}

				try{
					int length=this.inputStream.read(buffer);
					if(length>0){
						// Copies exactly length bytes because the next read reuses buffer; only
						// positive counts are queued.
						final byte[] data=BXLUtility.copyOfRange(buffer,0,length);
						// put blocks while a bounded queue is full, and an interrupt there ends
						// the loop without the power-state call.
						this.service.readQueue.put(data);
					}
				}catch(IOException e){
					// Reached when a read fails, including after cancel closes the socket.
					service.commonService.setPowerState(JposConst.JPOS_PS_OFF_OFFLINE,true);
					return;
				}
			}while(true);
		}catch(InterruptedException e){
			;
		}
	}
}
