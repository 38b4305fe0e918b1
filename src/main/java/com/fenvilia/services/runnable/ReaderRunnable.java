package com.fenvilia.services.runnable;

import com.fenvilia.services.posprinter.POSPrinterBaseService;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;

/**
 * Reads the printer's replies on a classic link (Bluetooth, TCP, USB): status frames update the
 * printer's state, and the rest goes through the same dispatch as on BLE (directIO replies,
 * output completion, card records).
 */
public class ReaderRunnable implements Runnable {
	private static final int STATUS_FRAME_LENGTH = 4;

	private final BlockingQueue readQueue;
	private final ReadDataDispatchforBLE dispatcher;
	private final ByteBuffer buffer = ByteBuffer.allocate(1024);

	public ReaderRunnable(POSPrinterBaseService service, BlockingQueue readQueue, BlockingQueue eventQueue,
			BlockingQueue outputIDQueue, BlockingQueue printQueue) {
		this.readQueue = readQueue;
		this.dispatcher = new ReadDataDispatchforBLE(service, eventQueue, outputIDQueue, printQueue);
	}

	@Override
	public void run() {
		try {
			while (!Thread.currentThread().isInterrupted()) {
				byte[] data = (byte[]) readQueue.take();
				if (data.length > buffer.remaining()) {
					buffer.clear();
				}
				buffer.put(data, 0, Math.min(data.length, buffer.remaining()));
				while (buffer.position() >= STATUS_FRAME_LENGTH && dispatcher.isAutomaticStatusBack(buffer, STATUS_FRAME_LENGTH)) {
					buffer.flip().position(STATUS_FRAME_LENGTH);
					buffer.compact();
				}
				if (buffer.position() > 0) {
					dispatcher.dispatch(buffer);
				}
			}
		} catch (InterruptedException e) {
			// The service's pool was shut down.
		}
	}
}
