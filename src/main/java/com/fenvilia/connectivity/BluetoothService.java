/*
 * Keeps one Bluetooth RFCOMM link open to a device and moves bytes over it. connect builds a
 * BluetoothConnectCallable, runs it on the single-thread executor and blocks on its Future. On success,
 * connected hands the socket to a BluetoothConnectedThread on the same executor, which pushes every
 * received chunk onto the readQueue shared with the caller. write sends data through that thread's
 * output stream in paced packets. connect, stop and write all lock on this instance, and state
 * goes from NONE to CONNECTING to CONNECTED, then back to NONE in stop.
 */
package com.fenvilia.connectivity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.fenvilia.services.CommonService;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class BluetoothService {
	private final static String tag=BluetoothService.class.getSimpleName();

	/**
	 * The well-known Serial Port Profile service UUID, used for both secure and insecure sockets.
	 */
	final static UUID SPP_UUID=UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static int STATE_NONE;
	private static int STATE_CONNECTING=1;
	private static int STATE_CONNECTED=2;

	private int packetSize=500;
	private int btSleepTime=50;
	private BluetoothConnectCallable connectCallable;
	private BluetoothConnectedThread connectedThread;
	private String deviceName=null;
	private ExecutorService executor=Executors.newSingleThreadExecutor();

	final BluetoothAdapter adapter=BluetoothAdapter.getDefaultAdapter();
	final CommonService commonService;
	final BlockingQueue readQueue;
	private int state=STATE_NONE;

	public BluetoothService(CommonService commonService,BlockingQueue readQueue){
		this.commonService=commonService;
		this.readQueue=readQueue;
	}

	private synchronized void connected(BluetoothSocket socket,BluetoothDevice device,String connectionType){
		// Only the reference is dropped, because the callable's socket is now the live connection
		// and its cancel would close it.
		if(this.connectCallable!=null){
			this.connectCallable=null;
		}

		if(this.connectedThread!=null){
			this.connectedThread.cancel();
			this.connectedThread=null;
		}
		
		this.connectedThread=new BluetoothConnectedThread(this,socket);
		executor.execute(this.connectedThread);
		this.deviceName=device.getName();
		this.setState(STATE_CONNECTED);
	}
	private synchronized void setBTSleepTime(int sleepTime){
		this.btSleepTime=sleepTime;
	}

	private synchronized void setPacketSize(int size){
		this.packetSize=size;
	}

	private synchronized void setState(int newState){
		this.state=newState;
	}
	
	public synchronized void connect(BluetoothDevice device,boolean secure) throws InterruptedException, ExecutionException{
		if(this.state==STATE_CONNECTING&&this.connectCallable!=null){
			this.connectCallable.cancel();
			this.connectCallable=null;
		}

		// Closing the old socket makes the reader's blocked read fail, which frees the single
		// worker. Without this, the new connect task would queue behind the reader and get() would
		// keep waiting.
		if(this.connectedThread!=null){
			this.connectedThread.cancel();
			this.connectedThread=null;
		}
		
		this.setState(STATE_CONNECTING);
		this.connectCallable=new BluetoothConnectCallable(this,device,secure);
		
		final BluetoothConnectionInfo info;
		try{
			// Blocks while holding this object's lock until the socket connects or fails; an
			// IOException from the connect arrives wrapped in an ExecutionException.
			info=(BluetoothConnectionInfo)executor.submit(this.connectCallable).get();
		}catch(InterruptedException|ExecutionException e){
			stop();
			throw e;
		}
		connectCallable=null;
		this.connected(info.socket,info.device,info.connectionType);
	}
	
	/**
	 * Works like the two-argument connect but waits at most timeout milliseconds. On a
	 * TimeoutException, stop closes the pending socket, which ends the blocked connect.
	 */
	public synchronized void connect(BluetoothDevice device,boolean secure,int timeout) throws InterruptedException, ExecutionException, TimeoutException{
		if(this.state==STATE_CONNECTING&&this.connectCallable!=null){
			this.connectCallable.cancel();
			this.connectCallable=null;
		}

		if(this.connectedThread!=null){
			this.connectedThread.cancel();
			this.connectedThread=null;
		}
		
		this.setState(STATE_CONNECTING);
		this.connectCallable=new BluetoothConnectCallable(this,device,secure);
		
		final BluetoothConnectionInfo info;
		try{
			info=(BluetoothConnectionInfo)executor.submit(this.connectCallable).get(timeout, TimeUnit.MILLISECONDS);
		}catch(InterruptedException|ExecutionException|TimeoutException e){
			stop();
			throw e;
		}
		connectCallable=null;
		this.connected(info.socket,info.device,info.connectionType);
	}

	synchronized int getBTSleepTime(){
		return this.btSleepTime;
	}

	String getDeviceName(){
		return this.deviceName;
	}

	synchronized int getPacketSize(){
		return this.packetSize;
	}

	synchronized int getState(){
		return this.state;
	}

	public synchronized void stop(){
		if(connectCallable!=null){
			this.connectCallable.cancel();
			this.connectCallable=null;
		}

		if(connectedThread!=null){
			this.connectedThread.cancel();
			this.connectedThread=null;
		}
		
		// shutdownNow interrupts the worker, and the loop waits in 100 ms steps until it has
		// ended. An interrupt of the calling thread ends the wait early and is discarded. A new
		// executor takes its place for the next connect.
		executor.shutdownNow();
		try {
			while(!executor.awaitTermination(100, TimeUnit.MILLISECONDS));
		} catch (InterruptedException e) {
			// do nothing
		}
		executor=Executors.newSingleThreadExecutor();

		this.setState(STATE_NONE);
	}

	/**
	 * size must be positive, since with 0 the offset never advances. For example, 1200 bytes with
	 * size 500 go out as 500, 500 and 200 bytes at offsets 0, 500 and 1000, with a sleep of
	 * sleepTime ms after the first two only. Nothing is sent unless connected, and an IOException
	 * ends the write silently.
	 */
	public void write(byte[] data,int size,int sleepTime){
		synchronized(this){
			if(this.state!=STATE_CONNECTED){
				return;
			}
			
			this.setPacketSize(size);
			this.setBTSleepTime(sleepTime);
			BluetoothConnectedThread thread=this.connectedThread;
			
			try{
				for(int offset=0;offset<data.length;offset+=thread.service.getPacketSize()){
					thread.outputStream.write(data,offset,offset+thread.service.getPacketSize()>data.length?data.length-offset:thread.service.getPacketSize());
					if(offset+thread.service.getPacketSize()<data.length){
						try{
							Thread.sleep((long)thread.service.getBTSleepTime());
						}catch(InterruptedException e){
						}
					}
				}
			}catch(IOException e){
				return;
			}
		}
	}
}
