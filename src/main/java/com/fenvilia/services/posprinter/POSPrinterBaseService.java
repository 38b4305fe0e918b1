package com.fenvilia.services.posprinter;

import com.fenvilia.printer.Printer;
import com.fenvilia.printer.UnicodePOSPrinter;
import com.fenvilia.services.CommonService;
import com.fenvilia.services.runnable.ReadDataDispatchforBLE;
import com.fenvilia.services.runnable.ReaderRunnable;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import jpos.JposException;
import jpos.POSPrinterConst;
import jpos.services.BaseService;
import jpos.services.EventCallbacks;

/**
 * The POS printer service's base: the printer it drives and the queues its data and replies go
 * through. Print data goes inputQueue, printQueue, then the link; each printed output's ID waits
 * in outputIDQueue until the printer's reply completes it.
 */
public abstract class POSPrinterBaseService extends CommonService implements BaseService {
	private Printer printer;

	protected final BlockingQueue inputQueue = new LinkedBlockingQueue();
	protected final BlockingQueue printQueue = new LinkedBlockingQueue();
	protected final BlockingQueue outputIDQueue = new LinkedBlockingQueue();
	protected ReaderRunnable readerRunnable;
	protected ReadDataDispatchforBLE readerRunnableforBLE;

	protected POSPrinterBaseService() {
		super(new POSPrinterProperties());
	}

	/**
	 * Opens in normal transaction mode (PTR_TP_NORMAL), where printed output gets output IDs.
	 */
	@Override
	public void open(String logicalName, EventCallbacks callbacks) throws JposException {
		super.open(logicalName, callbacks);
		setTransactionControl(POSPrinterConst.PTR_TP_NORMAL);
	}

	protected Printer getPrinter() {
		return printer;
	}

	/**
	 * Builds a 3-inch printer that reports its text encoding, for the models without a class of
	 * their own.
	 */
	protected void createPrinter(String productName, String protocol, String interfaceName) {
		printer = new UnicodePOSPrinter((POSPrinterProperties) getProperties(), protocol, interfaceName, 576);
	}

	protected abstract boolean validateDevice();

	protected abstract void inputData(byte[] data, boolean sequence, boolean externalCall);

	public abstract int getTransactionControl();

	protected abstract void setTransactionControl(int transactionControl);

	/** Releases the oldest synchronous call waiting for its data to be written. */
	public abstract void countDown();

	public abstract void setDirectIOCommand(int directIOCommand);

	public abstract int getDirectIOCommand();

	/** Finishes a claim whose link (Wi-Fi Direct) opened asynchronously. */
	public abstract void executeRunnbles() throws JposException;

	/** Finishes a BLE claim once the link has read the printer's model and code page. */
	public abstract void executeRunnblesforBLE() throws JposException;

	public abstract void releaseforBLE();

	public abstract ReadDataDispatchforBLE getReadDataDispatchforBLE();

	public abstract void getIntervalTime();

	public abstract String getPrinterModelforBLE();

	public abstract void setPrinterModelforBLE(String printerModelforBLE);

	public abstract String getCodepageforBLE();

	public abstract void setCodepageforBLE(String codepageforBLE);

	public abstract boolean validateDeviceforBLE();
}
