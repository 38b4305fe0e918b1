/*
 * Reads from a connected TCP socket and puts each received chunk on the service's readQueue;
 * NetworkService.write uses its outputStream. It runs as an executor task, so the interrupt it
 * checks belongs to the worker.
 */
package com.fenvilia.connectivity;

import com.fenvilia.util.BXLUtility;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import jpos.JposConst;

class NetworkConnectedThread extends Thread{
	final OutputStream outputStream;
	private NetworkService service;
	private Socket socket;
	private InputStream inputStream;

	public NetworkConnectedThread(NetworkService service,Socket socket){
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
          this.outputStream.write(data);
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
              if(length<0){
           	  // The peer closed the connection: the link is lost as on a failed read.
           	  throw new IOException("Connection closed");
              }
              if(length>0){
           	  // A copy of just the bytes read, because buffer is reused; a count of 0 queues
           	  // nothing.
           	  final byte[] data=BXLUtility.copyOfRange(buffer,0,length);
					this.service.readQueue.put(data);
              }
           }catch(IOException e){
        	  // Reached when a read fails, including after cancel closes the socket, and the loop
        	  // ends after reporting.
        	  service.commonService.setPowerState(JposConst.JPOS_PS_OFF_OFFLINE, true);
              return;
           }
          }while(true);
       }catch(InterruptedException e){
          ;
       }
    }
}
