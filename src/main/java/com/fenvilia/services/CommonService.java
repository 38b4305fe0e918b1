package com.fenvilia.services;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.JposEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.loader.JposServiceInstance;
import jpos.services.EventCallbacks;

/**
 * The JavaPOS side shared by the device services: open and close with the caller's
 * EventCallbacks, claim, enable and freeze state, the JposEntry the service was made for, the
 * link's bus and address, the read and event queues and the worker thread pool.
 */
public abstract class CommonService implements JposServiceInstance {
	private final CommonProperties properties;
	private EventCallbacks eventCallbacks;
	private JposEntry jposEntry;
	private String deviceBus;
	private String address;
	private ExecutorService threadPool;

	protected int timeout;
	protected final BlockingQueue readQueue = new LinkedBlockingQueue();
	protected final BlockingQueue eventQueue = new LinkedBlockingQueue();

	protected CommonService(CommonProperties properties) {
		this.properties = properties;
	}

	public CommonProperties getProperties() {
		return properties;
	}

	public void open(String logicalName, EventCallbacks callbacks) throws JposException {
		this.eventCallbacks = callbacks;
		properties.setState(JposConst.JPOS_S_IDLE);
	}

	public void close() throws JposException {
		if (getClaimed()) {
			release();
		}
		properties.setState(JposConst.JPOS_S_CLOSED);
		eventCallbacks = null;
	}

	/**
	 * Devices without a link of their own (the card reader and cash drawer of a printer) are
	 * claimed and released as a state only.
	 */
	public void claim(int timeout) throws JposException {
		properties.setClaimed(true);
	}

	public void release() throws JposException {
		properties.setDeviceEnabled(false);
		properties.setClaimed(false);
	}

	@Override
	public void deleteInstance() throws JposException {
		if (properties.getState() != JposConst.JPOS_S_CLOSED) {
			close();
		}
	}

	public boolean getClaimed() {
		return properties.isClaimed();
	}

	public boolean getDeviceEnabled() {
		return properties.isDeviceEnabled();
	}

	public void setDeviceEnabled(boolean deviceEnabled) {
		properties.setDeviceEnabled(deviceEnabled);
	}

	public boolean getFreezeEvents() {
		return properties.isFreezeEvents();
	}

	public void setFreezeEvents(boolean freezeEvents) {
		properties.setFreezeEvents(freezeEvents);
	}

	public int getState() {
		return properties.getState();
	}

	public String getCheckHealthText() {
		return properties.getCheckHealthText();
	}

	/** Service version 1.14.0. */
	public int getDeviceServiceVersion() {
		return 1014000;
	}

	public String getDeviceServiceDescription() {
		return getEntryText("productDescription");
	}

	public String getPhysicalDeviceDescription() {
		return getEntryText("productDescription");
	}

	public String getPhysicalDeviceName() {
		return getProductName();
	}

	public String getProductName() {
		return getEntryText("productName");
	}

	private String getEntryText(String propertyName) {
		return jposEntry == null ? null : (String) jposEntry.getPropertyValue(propertyName);
	}

	public JposEntry getJposEntry() {
		return jposEntry;
	}

	public void setJposEntry(JposEntry jposEntry) {
		this.jposEntry = jposEntry;
	}

	public String getDeviceBus() {
		return deviceBus;
	}

	public void setDeviceBus(String deviceBus) {
		this.deviceBus = deviceBus;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	/**
	 * Stores the power state and, when notify is set, queues a StatusUpdateEvent with it.
	 */
	public void setPowerState(int powerState, boolean notify) {
		properties.setPowerState(powerState);
		if (notify) {
			eventQueue.offer(new StatusUpdateEvent(this, powerState));
		}
	}

	/**
	 * Hands an event whose source is this service to the caller's EventCallbacks.
	 */
	public void fireEvent(JposEvent event) {
		EventCallbacks callbacks = eventCallbacks;
		if (callbacks == null) {
			return;
		}
		if (event instanceof DataEvent) {
			callbacks.fireDataEvent((DataEvent) event);
		} else if (event instanceof DirectIOEvent) {
			callbacks.fireDirectIOEvent((DirectIOEvent) event);
		} else if (event instanceof ErrorEvent) {
			callbacks.fireErrorEvent((ErrorEvent) event);
		} else if (event instanceof OutputCompleteEvent) {
			callbacks.fireOutputCompleteEvent((OutputCompleteEvent) event);
		} else if (event instanceof StatusUpdateEvent) {
			callbacks.fireStatusUpdateEvent((StatusUpdateEvent) event);
		}
	}

	protected synchronized ExecutorService getThreadPoolExecutor() {
		if (threadPool == null) {
			threadPool = Executors.newCachedThreadPool();
		}
		return threadPool;
	}

	/**
	 * Interrupts the workers and waits for them to end.
	 */
	protected synchronized void shutdownThreadPool() {
		if (threadPool == null) {
			return;
		}
		threadPool.shutdownNow();
		try {
			threadPool.awaitTermination(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		threadPool = null;
	}
}
