package com.fenvilia.services.runnable;

import java.util.concurrent.BlockingQueue;

/**
 * Moves queued print jobs, in order, from the input queue to the print queue.
 */
public class InputRunnable implements Runnable {
	private final BlockingQueue inputQueue;
	private final BlockingQueue printQueue;

	public InputRunnable(BlockingQueue inputQueue, BlockingQueue printQueue) {
		this.inputQueue = inputQueue;
		this.printQueue = printQueue;
	}

	@Override
	public void run() {
		try {
			while (!Thread.currentThread().isInterrupted()) {
				printQueue.put(inputQueue.take());
			}
		} catch (InterruptedException e) {
			// The service's pool was shut down.
		}
	}
}
