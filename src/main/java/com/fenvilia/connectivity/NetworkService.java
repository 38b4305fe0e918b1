/*
 * Keeps one TCP connection and moves bytes over it, in the same flow as the Bluetooth service.
 * connect runs a NetworkConnectCallable on the single-thread executor and blocks on its result. A
 * NetworkConnectedThread on that same executor then queues incoming data on readQueue. Methods lock on
 * this instance (connect not while it waits), and state goes from NONE to CONNECTING to CONNECTED,
 * then back to NONE in stop.
 */
package com.fenvilia.connectivity;

import com.fenvilia.services.CommonService;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class NetworkService {
	private final static String tag=NetworkService.class.getSimpleName();

	private static int STATE_NONE;
	private static int STATE_CONNECTING=1;
	private static int STATE_CONNECTED=2;

	private NetworkConnectCallable connectCallable;
	private NetworkConnectedThread connectedThread;
	private ExecutorService executor=Executors.newSingleThreadExecutor();

	final CommonService commonService;
	final BlockingQueue readQueue;
	private String remoteAddress;
	private int state=STATE_NONE;
	
	public NetworkService(CommonService commonService,BlockingQueue readQueue){
		this.commonService=commonService;
		this.readQueue=readQueue;
	}

	private synchronized void connected(Socket socket){
		if(this.connectCallable!=null){
			// The callable is not cancelled, because its cancel would close the socket that is now
			// in use.
			this.connectCallable=null;
		}

		if(this.connectedThread!=null){
			this.connectedThread.cancel();
			this.connectedThread=null;
		}
		
		this.connectedThread=new NetworkConnectedThread(this,socket);
		executor.execute(this.connectedThread);
		socket.getInetAddress();
		this.setState(STATE_CONNECTED);
	}

	private synchronized void setState(int newState){
		this.state=newState;
	}

	public void connect(String host,int port) throws InterruptedException, ExecutionException{
		final Future pending;
		synchronized(this){
			if(this.state==STATE_CONNECTING&&this.connectCallable!=null){
				this.connectCallable.cancel();
				this.connectCallable=null;
			}

			// Closing the old socket ends the reader's blocked read, which frees the single worker for
			// the new connect task.
			if(this.connectedThread!=null){
				this.connectedThread.cancel();
				this.connectedThread=null;
			}
		
			this.setState(STATE_CONNECTING);
			NetworkConnectCallable callable=this.connectCallable=new NetworkConnectCallable(this,host,port);
			pending=this.executor.submit(callable);
		}
		final Socket socket;
		try{
			// No timeout is given, so this waits for as long as the socket connect takes; the lock
			// is free meanwhile, so stop can cancel the connect.
			socket=(Socket)pending.get();
		}catch(InterruptedException|ExecutionException e){
			stop();
			throw e;
		}
		connectCallable=null;
		this.connected(socket);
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
		
		// The worker is interrupted and then awaited in 100 ms steps; a new executor takes its
		// place for the next connect.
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
	 * Writes the whole array in one call. Nothing happens when not connected, and an IOException
	 * is swallowed.
	 */
	public void write(byte[] data){
		synchronized(this){
			if(this.state!=STATE_CONNECTED){
				return;
			}
			NetworkConnectedThread thread=this.connectedThread;

			try{
				thread.outputStream.write(data);
			}catch(IOException e){
				return;
			}

		}
	}
}
