package com.fenvilia.services.runnable;

import com.fenvilia.services.posprinter.POSPrinterBaseService;
import com.fenvilia.util.BXLUtility;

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
				dispatchReplies();
			}
		} catch (InterruptedException e) {
			// The service's pool was shut down.
		}
	}

	/**
	 * Takes status frames first, then the replies that end in NUL (IDs, battery, memory switch)
	 * one at a time, as one read may carry several; what is left is dispatched as it stands and
	 * kept until the dispatch takes it.
	 */
	private void dispatchReplies() throws InterruptedException {
		while (buffer.position() > 0) {
			if (buffer.position() >= STATUS_FRAME_LENGTH && dispatcher.isAutomaticStatusBack(buffer, STATUS_FRAME_LENGTH)) {
				consume(STATUS_FRAME_LENGTH);
				continue;
			}
			int end = BXLUtility.linearSearch(buffer.array(), 0, buffer.position(), (byte) 0) + 1;
			if (end <= 0 || end == buffer.position()) {
				dispatcher.dispatch(buffer);
				return;
			}
			dispatcher.dispatch(ByteBuffer.allocate(end).put(buffer.array(), 0, end));
			consume(end);
		}
	}

	private void consume(int length) {
		buffer.flip().position(length);
		buffer.compact();
	}
}
