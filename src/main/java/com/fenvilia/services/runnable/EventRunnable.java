package com.fenvilia.services.runnable;

import com.fenvilia.services.CommonService;

import java.util.concurrent.BlockingQueue;

import jpos.events.JposEvent;

/**
 * Hands each queued event to the service that is its source, which fires it to its caller. While
 * that service's events are frozen, the event waits.
 */
public class EventRunnable implements Runnable {
	private final BlockingQueue eventQueue;

	public EventRunnable(BlockingQueue eventQueue) {
		this.eventQueue = eventQueue;
	}

	@Override
	public void run() {
		try {
			while (!Thread.currentThread().isInterrupted()) {
				JposEvent event = (JposEvent) eventQueue.take();
				CommonService source = (CommonService) event.getSource();
				while (source.getFreezeEvents()) {
					Thread.sleep(10);
				}
				source.fireEvent(event);
			}
		} catch (InterruptedException e) {
			// The service's pool was shut down.
		}
	}
}
