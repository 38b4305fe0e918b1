/*
 * Checks how the service surfaces what the printer sends back: directIO results as DirectIOEvents,
 * checkHealth text, OutputCompleteEvents and StatusUpdateEvents. Each test gets a fresh claimed
 * and enabled TcpPrinter and closes it afterwards. Waits poll the callbacks or the received bytes
 * instead of sleeping a fixed time.
 */
package mellavan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jpos.POSPrinterConst;
import jpos.events.DirectIOEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;

/** What the service does with the printer's replies: directIO, checkHealth, output completion, status events. */
@RunWith(RobolectricTestRunner.class)
public class RepliesAndEventsTest {
	private static final int RECEIPT = POSPrinterConst.PTR_S_RECEIPT;
	/**
	 * Its constructor clears ActionLogger's errors, so the error lists asserted below hold only
	 * this test's errors.
	 */
	private TcpPrinter p;

	@Before
	public void setUp() throws Exception {
		p = new TcpPrinter();
	}

	@After
	public void tearDown() throws Exception {
		p.close();
	}

	private StatusUpdateEvent status(int code) throws InterruptedException {
		// Null after about 5 s without a match, which fails the assertNotNull callers.
		return p.callbacks.await(StatusUpdateEvent.class, e -> e.getStatus() == code);
	}

	@Test
	public void directIOCommands() throws Exception {
		int mark = p.mark();
		p.service.directIO(0, null, new byte[]{1, 2, 3});
		assertTrue(p.awaitReceived(mark, new byte[]{1, 2, 3}));

		p.service.directIO(1, null, new byte[]{0x1D, 'I', 67});
		// The printer answers '_' + model + NUL, and that reply arrives as the event's object.
		DirectIOEvent model = p.callbacks.await(DirectIOEvent.class, e -> e.getObject() != null);
		assertEquals("_SPP-R310\0", new String((byte[]) model.getObject()));

		p.printer.setBatteryLevel(42);
		p.service.directIO(2, null, null);
		assertNotNull(p.callbacks.await(DirectIOEvent.class, e -> e.getData() == 42));

		mark = p.mark();
		// With 8, the setting is framed by US M S and US M T, and its eight digit characters hold
		// a single '1' in the fifth place.
		p.service.directIO(3, new int[]{8}, null);
		assertTrue(p.awaitReceived(mark, new byte[]{0x1F, 'M', 'S', 0x1F, 'M', 'C', 5, '0', '0', '0', '0', '1', '0', '0', '0', 0x1F, 'M', 'T'}));

		// Empty data, a String where bytes are expected, the setting 91 and command 9 each log one
		// error.
		p.service.directIO(0, null, new byte[0]);
		p.service.directIO(1, null, "text");
		p.service.directIO(3, new int[]{91}, null);
		p.service.directIO(9, null, null);
		assertEquals("[129. Invalid parameter, 130. Invalid parameter, 131. Invalid parameter, 132. Command is invalid]",
				ActionLogger.GetErrors().toString());
	}

	@Test
	public void checkHealthReportsTheCoverAndPrintsTheSelfTest() throws Exception {
		p.service.checkHealth(1);
		assertEquals("Internal HCheck: Complete\n", p.service.getCheckHealthText());
		p.printer.setCoverOpen(true);
		// 11 is the cover-open status. Frames come only because TcpPrinter's enable turned
		// automatic status back on.
		assertNotNull(status(11));
		int mark = p.mark();
		p.service.checkHealth(2);
		assertEquals("External HCheck: Complete\nThe printer cover is open.\n", p.service.getCheckHealthText());
		assertTrue(p.awaitReceived(mark, new byte[]{0x1D, '(', 'A', 2, 0, 0, 2}));
		p.service.setDeviceEnabled(false);
		p.service.checkHealth(1);
		assertEquals("[125. The device is not enabled.]", ActionLogger.GetErrors().toString());
	}

	@Test
	public void transactionsAndAsynchronousOutputComplete() throws Exception {
		p.service.transactionPrint(RECEIPT, POSPrinterConst.PTR_TP_TRANSACTION);
		p.service.printNormal(RECEIPT, "line 1\n");
		p.service.printNormal(RECEIPT, "line 2\n");
		p.service.transactionPrint(RECEIPT, POSPrinterConst.PTR_TP_NORMAL);
		// Nothing is sent while the transaction is open. Both lines go out together when it ends,
		// followed by GS I 'B', the trailer every print here ends with.
		assertTrue(p.awaitReceived(0, "line 1\nline 2\n\u001dIB".getBytes()));
		int transaction = p.service.getOutputID();
		assertNotNull(p.callbacks.await(OutputCompleteEvent.class, e -> e.getOutputID() == transaction));

		p.service.setAsyncMode(true);
		p.service.printNormal(RECEIPT, "async\n");
		int output = p.service.getOutputID();
		// Output IDs count up by one per print job.
		assertEquals(transaction + 1, output);
		assertNotNull(p.callbacks.await(OutputCompleteEvent.class, e -> e.getOutputID() == output));
		assertTrue(p.awaitReceived(0, "async\n".getBytes()));
	}

	@Test
	public void statusFramesAndALostLinkBecomeStatusUpdateEvents() throws Exception {
		p.printer.setCoverOpen(true);
		assertNotNull(status(POSPrinterConst.PTR_SUE_COVER_OPEN));
		assertTrue(p.service.getCoverOpen());
		p.printer.setCoverOpen(false);
		assertNotNull(status(POSPrinterConst.PTR_SUE_COVER_OK));
		assertFalse(p.service.getCoverOpen());
		p.printer.setPaperEmpty(true);
		assertNotNull(status(POSPrinterConst.PTR_SUE_REC_EMPTY));
		assertTrue(p.service.getRecEmpty());
		// A reset (linger 0) here and a plain close in the next test both end in
		// POWER_OFF_OFFLINE.
		p.printer.dropLink();
		assertNotNull(status(jpos.JposConst.JPOS_SUE_POWER_OFF_OFFLINE));
	}

	@Test
	public void aLinkThePrinterClosesIsLostToo() throws Exception {
		p.printer.close();
		assertNotNull(status(jpos.JposConst.JPOS_SUE_POWER_OFF_OFFLINE));
	}
}
