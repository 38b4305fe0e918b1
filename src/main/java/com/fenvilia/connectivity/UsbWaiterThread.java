/*
 * Holds the claimed interface's bulk endpoints and reads from the IN endpoint in a loop, queuing
 * each received chunk on the service's readQueue. UsbService.write uses its connection and
 * outEndpoint.
 */
package com.fenvilia.connectivity;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import com.fenvilia.util.BXLUtility;

import jpos.JposConst;

class UsbWaiterThread extends Thread{
	final UsbDeviceConnection connection;
	final UsbEndpoint outEndpoint;
	private int timeout;
	private String unusedTag;
	private UsbService service;
	private UsbEndpoint inEndpoint;

	public UsbWaiterThread(UsbService service,UsbDeviceConnection connection,UsbInterface usbInterface){
		this.service=service;
		this.connection=connection;
		this.connection.getSerial();
		UsbEndpoint outFound=null;
		UsbEndpoint inFound=null;

		// The last bulk OUT and the last bulk IN endpoint found are kept. If either is missing the
		// constructor throws, so a constructed thread always has both.
		for(int i=0;i<usbInterface.getEndpointCount();++i){
			final UsbEndpoint endpoint=usbInterface.getEndpoint(i);
			if(endpoint.getType()==UsbConstants.USB_ENDPOINT_XFER_BULK){
				if(endpoint.getDirection()==UsbConstants.USB_DIR_OUT){
					outFound=endpoint;
				}else{
					inFound=endpoint;
				}
			}
		}

		if(outFound!=null&&inFound!=null){
			this.outEndpoint=outFound;
			this.inEndpoint=inFound;
		}else{
			throw new IllegalArgumentException("not all endpoints found");
		}
	}

	/**
	 * Splits data into transfers of at most 16384 bytes and stops at the first negative result.
	 */
	final void write(byte[] data){
		for(int offset=0;offset<data.length;offset+=16384){
			final byte[] subarray=BXLUtility.copyOfRange(data,offset,(offset+16384>data.length?data.length-offset:16384)+offset);
			if(this.connection.bulkTransfer(this.outEndpoint,subarray,subarray.length,0)<0){
				break;
			}
		}
	}

	@Override
	public void run(){
		byte[] buffer=new byte[1024];
		try{
			for(;;){
				if(Thread.currentThread().isInterrupted()){
					break;
				}
				// A timeout of 0 blocks until data arrives, and a negative count ends the loop.
				int len=this.connection.bulkTransfer(this.inEndpoint,buffer,1024,0);
				if(len<0){
					break;
				}
				// zero-length transfers are skipped and reading goes on
				if(len>0){
					final byte[] data=BXLUtility.copyOfRange(buffer,0,len);
					this.service.readQueue.put(data);
				}
			}
		}catch(InterruptedException e){
		}finally{
			// Runs on every exit, including a failed transfer or an interrupted put; a reader the
			// service interrupted to replace its connection reports nothing.
			if(!isInterrupted()){
				service.commonService.setPowerState(JposConst.JPOS_PS_OFF_OFFLINE,true);
			}
		}
	}
}
