/*
 * Callable wrapper that lets WifiP2pService run executeRunnbles on its worker thread and wait on
 * the Future.
 */
package com.fenvilia.connectivity;

import com.fenvilia.services.posprinter.POSPrinterBaseService;

import java.util.concurrent.Callable;

import jpos.JposException;

class ExecuteRunnablesTask implements Callable {
	private WifiP2pService service;

	ExecuteRunnablesTask(WifiP2pService service) {

		this.service = service;
	}

	private Void executeRunnables() throws JposException {
		((POSPrinterBaseService) this.service.service).executeRunnbles();
		return null;
	}

	/**
	 * A failed cast or a JposException reaches Future.get as an ExecutionException.
	 */
	public Object call() throws JposException {
		((POSPrinterBaseService) this.service.service).executeRunnbles();
		return null;
	}
}
