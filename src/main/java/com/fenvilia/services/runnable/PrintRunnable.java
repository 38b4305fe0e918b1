package com.fenvilia.services.runnable;

import com.fenvilia.connectivity.ConnectivityManager;
import com.fenvilia.printer.PrinterCommand;
import com.fenvilia.services.PrintJob;
import com.fenvilia.services.posprinter.POSPrinterBaseService;

import java.util.concurrent.BlockingQueue;

/**
 * Writes each print job to the link. A job with an output ID is followed by the manufacturer ID
 * query, its ID queued first, so that the printer's reply, coming once the job is printed,
 * completes that output. A job an external call queued releases that call once written. The
 * printer's replies and events come through the reader, not here.
 */
public class PrintRunnable implements Runnable {
	private final POSPrinterBaseService service;
	private final BlockingQueue printQueue;
	private final BlockingQueue outputIDQueue;
	private final ConnectivityManager connectivityManager;

	public PrintRunnable(POSPrinterBaseService service, BlockingQueue printQueue, BlockingQueue eventQueue,
			BlockingQueue outputIDQueue, ConnectivityManager connectivityManager) {
		this.service = service;
		this.printQueue = printQueue;
		this.outputIDQueue = outputIDQueue;
		this.connectivityManager = connectivityManager;
	}

	@Override
	public void run() {
		try {
			while (!Thread.currentThread().isInterrupted()) {
				PrintJob job = (PrintJob) printQueue.take();
				connectivityManager.write(job.getData());
				if (job.getOutputID() >= 0) {
					outputIDQueue.put(job.getOutputID());
					connectivityManager.write(PrinterCommand.TRANSMIT_PRINTER_ID_MANUFACTURER);
				}
				if (job.isExternalCall()) {
					service.countDown();
				}
			}
		} catch (InterruptedException e) {
			// The service's pool was shut down.
		}
	}
}
