/*
 * Finds an attached USB device with the given vendor id and a printer interface, claims that
 * interface and exchanges bytes with it. openAnyDevice tries each device through openInterface.
 * That method first releases any current interface, then opens and claims the new one and starts a
 * UsbWaiterThread that reads into readQueue. write sends through that thread's OUT endpoint, and
 * close calls openInterface with nulls. Nothing here is synchronized, and the connection fields
 * are read and replaced without locks.
 */
package com.fenvilia.connectivity;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.fenvilia.services.CommonService;
import com.fenvilia.util.BXLUtility;

import java.util.Iterator;
import java.util.concurrent.BlockingQueue;

public class UsbService {
	private final static String tag=UsbService.class.getSimpleName();
	// USB vendor id and printer interface constants
	private final static int USB_VENDOR_ID=0x1504;
	private final static int USB_INTERFACE_CLASS=7;
	private final static int USB_INTERFACE_SUBCLASS=1;
	private final static int USB_INTERFACE_PROTOCOL=2;
	
	private UsbDeviceConnection connection;
	private UsbWaiterThread waiterThread;
	private UsbInterface usbInterface;
	private final UsbManager usbManager;
	final CommonService commonService;
	final BlockingQueue readQueue;

	public UsbService(Context context,CommonService commonService,BlockingQueue readQueue){
		this.usbManager=(UsbManager)context.getSystemService(Context.USB_SERVICE);
		this.commonService=commonService;
		this.readQueue=readQueue;
	}

	/**
	 * Returns null for other vendors; otherwise returns the first interface whose class, subclass
	 * and protocol all match, or null if none does.
	 */
	private static UsbInterface findPrinterInterface(UsbDevice device) {
		if(device.getVendorId()!=USB_VENDOR_ID){
			return null;
		}
		
		final int nbInterfaces=device.getInterfaceCount();
		for(int i=0;i<nbInterfaces;i++){
			final UsbInterface usbInterface=device.getInterface(i);
			if(usbInterface.getInterfaceClass()==USB_INTERFACE_CLASS&&
				usbInterface.getInterfaceSubclass()==USB_INTERFACE_SUBCLASS&&
				usbInterface.getInterfaceProtocol()==USB_INTERFACE_PROTOCOL){
				return usbInterface;
			}
		}
		
		return null;
	}

	private boolean openInterface(UsbDevice device,UsbInterface printerInterface){
		if(this.connection!=null){
			// When another device is opened, the old reader is interrupted before its connection
			// closes, so its failed read reports nothing for the connection that follows.
			if(device!=null&&this.waiterThread!=null){
				this.waiterThread.interrupt();
				this.waiterThread=null;
			}
			if(this.usbInterface!=null){
				this.connection.releaseInterface(this.usbInterface);
				this.usbInterface=null;
			}

			this.connection.close();
			this.connection=null;
		}

		if(device!=null&&printerInterface!=null){
			final UsbDeviceConnection newConnection=usbManager.openDevice(device);
			if(newConnection!=null){
				// Passing true lets the claim detach a kernel driver bound to the interface.
				if(newConnection.claimInterface(printerInterface,true)){
					this.connection=newConnection;
					this.usbInterface=printerInterface;
					this.waiterThread=new UsbWaiterThread(this,this.connection,this.usbInterface);
					this.waiterThread.start();
					return true;
				}

				// When the claim fails, the new connection is closed and the method falls through
				// to return false.
				newConnection.close();
			}
		}

		// Only reached when nothing was opened; interrupting the old reader makes it stop at its
		// next loop check.
		if(this.connection==null&&this.waiterThread!=null){
			this.waiterThread.interrupt();
			this.waiterThread=null;
		}

		return false;
	}

	final void openAnyDevice() throws Exception{
		// Devices are tried in the map's iteration order, and the first one that opens wins.
		Iterator<UsbDevice> iterator=this.usbManager.getDeviceList().values().iterator();
		while(iterator.hasNext()){
			final UsbDevice device=iterator.next();
			boolean opened=openInterface(device,findPrinterInterface(device));
			if(opened){
				break;
			}
		}

		if(this.connection==null){
			throw new Exception("open failed");
		}
	}

	final void write(byte[] data){
		final UsbWaiterThread thread=this.waiterThread;
		if(thread!=null){
			// For example, 40000 bytes go out as bulk transfers of 16384, 16384 and 7232 bytes. A
			// negative result drops the rest without reporting it, and a timeout of 0 waits
			// without limit. When there is no reader thread, nothing is sent.
			for(int offset=0;offset<data.length;offset+=16384){
				final byte[] subarray=BXLUtility.copyOfRange(data,offset,(offset+16384>data.length?data.length-offset:16384)+offset);
				if(thread.connection.bulkTransfer(thread.outEndpoint,subarray,subarray.length,0)<0){
					break;
				}
			}
		}
	}

	final void close(){
		this.openInterface(null,null);
	}
}
