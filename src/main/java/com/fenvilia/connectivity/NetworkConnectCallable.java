/*
 * Connects a java.net.Socket to host and port as a Callable and returns that socket.
 */
package com.fenvilia.connectivity;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.Callable;

class NetworkConnectCallable implements Callable{
	private Socket socket;
	private String host;
	private int port;
	private NetworkService service;
	
	public NetworkConnectCallable(NetworkService service,String host,int port){
		this.host=host;
		this.port=port;
		// Created up front so that cancel can close it while connect blocks.
		socket=new Socket();
	}
	
	private Socket connectSocket() throws IOException{
		try{
			// InetSocketAddress tries to resolve the host name here. An unresolved name makes
			// connect throw UnknownHostException, which takes the same close-and-rethrow path.
			InetSocketAddress address=new InetSocketAddress(host,port);
			socket.connect(address);
		}catch(IOException e){
			try{
				socket.close();
			}catch(IOException closeError){
				;
			}
			throw e;
		}
		
		return socket;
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
}
