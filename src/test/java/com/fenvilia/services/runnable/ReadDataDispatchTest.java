/*
 * Drives ReadDataDispatchforBLE directly with buffers, and once through ReaderRunnable on its own
 * thread. The MSR service is attached before each test, so card records fill its track properties
 * and queue DataEvents. Every event the dispatcher raises lands in the shared events queue in
 * order. Each "_BIXOLON\0" reply takes the next id from outputIDs. An entry in pending decides
 * whether a status frame also raises an ErrorEvent.
 */
package com.fenvilia.services.runnable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.fenvilia.printer.builder.TripleDes;
import com.fenvilia.services.cashdrawer.CashDrawerBaseService;
import com.fenvilia.services.cashdrawer.CashDrawerProperties;
import com.fenvilia.services.msr.MSRBaseService;
import com.fenvilia.services.msr.MSRProperties;

import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import jpos.events.DataEvent;
import jpos.events.ErrorEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import mellavan.EpsPOSPrinterService;

/** The BLE reply dispatcher as a caller uses it: card records into the MSR service, drawer and errors from status frames. */
public class ReadDataDispatchTest {
	private final BlockingQueue events = new LinkedBlockingQueue();
	/**
	 * Passed as the printQueue argument; the error test puts one entry here to make a job count as
	 * pending.
	 */
	private final BlockingQueue pending = new LinkedBlockingQueue();
	private final BlockingQueue outputIDs = new LinkedBlockingQueue();
	private final MSRBaseService msr = new MSRBaseService();
	private final MSRProperties properties = (MSRProperties) msr.getProperties();
	private ReadDataDispatchforBLE dispatcher;

	@Before
	public void setUp() {
		// Arguments follow the constructor's order: service, event queue, output id queue, print
		// queue, the same order ReaderRunnable uses.
		dispatcher = new ReadDataDispatchforBLE(new EpsPOSPrinterService(), events, outputIDs, pending);
		dispatcher.setMSRService(msr, new LinkedBlockingQueue());
		// Each test starts with the MSR enabled and data events on; the record tests then expect a
		// DataEvent in events.
		properties.setDeviceEnabled(true);
		properties.setDataEventEnabled(true);
	}

	/**
	 * String parts become bytes in the platform default charset, byte arrays go in as they are,
	 * and any other type throws ClassCastException.
	 */
	private static byte[] join(Object... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Object part : parts) {
			out.writeBytes(part instanceof String ? ((String) part).getBytes() : (byte[]) part);
		}
		return out.toByteArray();
	}

	/**
	 * The buffer is not flipped, so its position is the record's length, as ReaderRunnable's
	 * buffer is when it dispatches; a record over 1024 bytes throws BufferOverflowException.
	 */
	private void dispatch(byte[] record) throws InterruptedException {
		ByteBuffer buffer = ByteBuffer.allocate(1024);
		buffer.put(record);
		dispatcher.dispatch(buffer);
	}

	/**
	 * A track missing from the record must read back as an empty string, not as leftover data.
	 */
	private void assertTracks(String track1, String track2, String track3) {
		assertEquals(track1, new String(properties.getTrack1Data()));
		assertEquals(track2, new String(properties.getTrack2Data()));
		assertEquals(track3, new String(properties.getTrack3Data()));
	}

	@Test
	public void plainThreeTrackRecordFillsTheTracksAndQueuesOneDataEvent() throws Exception {
		// A plain record opens with 0x1F 'T' and a byte, separates tracks with 0x1C, and closes
		// with 0x1F 'E'.
		dispatch(join(new byte[]{0x1F, 'T', 7}, "%B4111^DOE^25?", new byte[]{0x1C}, ";4111=25?", new byte[]{0x1C}, ";01?",
				new byte[]{0x1F, 'E'}));
		assertTracks("%B4111^DOE^25?", ";4111=25?", ";01?");
		DataEvent event = (DataEvent) events.poll();
		assertSame(msr, event.getSource());
		// The status packs the three track lengths, one per byte: 14 | 9 << 8 | 4 << 16 = 14 +
		// 2304 + 262144 = 264462.
		assertEquals(14 | 9 << 8 | 4 << 16, event.getStatus());
		assertTrue(events.isEmpty());
	}

	@Test
	public void twoTrackRecordsSplitAfterTheSeparator() throws Exception {
		// With two tracks in the record, tracksToRead decides where they go: 3 fills tracks 1 and
		// 2, 6 fills tracks 2 and 3, and the unread track is empty.
		properties.setTracksToRead(3);
		dispatch(join(new byte[]{0x1F, 'T', 3}, "%T1?", new byte[]{0x1C}, ";T2?", new byte[]{0x1F, 'E'}));
		assertTracks("%T1?", ";T2?", "");
		properties.setTracksToRead(6);
		dispatch(join(new byte[]{0x1F, 'T', 6}, ";T2?", new byte[]{0x1C}, ";T3?", new byte[]{0x1F, 'E'}));
		assertTracks("", ";T2?", ";T3?");
	}

	@Test
	public void encryptedRecordDecryptsEachTrack() throws Exception {
		// The tracks are encrypted with the TripleDes transformation and key, and the dispatcher
		// has to reverse this to produce the plain tracks asserted below.
		Cipher cipher = Cipher.getInstance(TripleDes.TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(TripleDes.KEY, "DESede"));
		byte[] t1 = cipher.doFinal("%B4111^DOE^25?".getBytes());
		byte[] t2 = cipher.doFinal(";4111=25?".getBytes());
		byte[] t3 = cipher.doFinal(";0123456789?".getBytes());
		properties.setDataEncryptionAlgorithm(2);
		// With algorithm 2 set, each ciphertext sits between 0x1F 'S' n and 0x1F 'F' n markers
		// instead of 0x1C separators.
		dispatch(join("\u001fS1", t1, "\u001fF1", "\u001fS2", t2, "\u001fF2", "\u001fS3", t3, "\u001fF3"));
		assertTracks("%B4111^DOE^25?", ";4111=25?", ";0123456789?");
		assertArrayEquals(t2, properties.getTrack2EncryptedData());
		assertEquals(t1.length, properties.getTrack1EncryptedDataLength());
		assertEquals(t2.length, properties.getTrack2EncryptedDataLength());
		assertEquals(t3.length, properties.getTrack3EncryptedDataLength());
		// Cleared so that the poll below reads the second record's event and not the first one's.
		events.clear();

		properties.setTracksToRead(6);
		dispatch(join("\u001fS2", t2, "\u001fF2", "\u001fS3", t3, "\u001fF3"));
		assertTracks("", ";4111=25?", ";0123456789?");
		assertArrayEquals(t3, properties.getTrack3EncryptedData());
		// Here the status packs the encrypted lengths: track 1 is absent, so its byte is 0.
		assertEquals(t2.length << 8 | t3.length << 16, ((DataEvent) events.poll()).getStatus());
	}

	@Test
	public void readerTakesEachReplyOfOneReadAndStatusFramesBetweenThem() throws Exception {
		BlockingQueue read = new LinkedBlockingQueue();
		// This local queue shadows the field; ids 7 and 8 are taken in order by the two replies.
		BlockingQueue outputIDs = new LinkedBlockingQueue(java.util.List.of(7, 8));
		EpsPOSPrinterService service = new EpsPOSPrinterService();
		Thread reader = new Thread(new ReaderRunnable(service, read, events, outputIDs, pending));
		reader.start();
		// One read carries two NUL-ended replies with a status frame between them. ReaderRunnable
		// checks for a status frame only at the buffer's start, so the frame is found once the
		// first reply has been consumed.
		read.put(join("_BIXOLON\0", new byte[]{0x30, 0, 0, 0x0F}, "_BIXOLON\0"));
		assertEquals(7, ((OutputCompleteEvent) events.poll(5, TimeUnit.SECONDS)).getOutputID());
		// Pending is empty in this test, so the frame raises only a StatusUpdateEvent and no
		// ErrorEvent comes between the two completions.
		assertEquals(11, ((StatusUpdateEvent) events.poll(5, TimeUnit.SECONDS)).getStatus());
		assertEquals(8, ((OutputCompleteEvent) events.poll(5, TimeUnit.SECONDS)).getOutputID());
		// The interrupt ends the reader's blocking take on the read queue.
		reader.interrupt();
	}

	@Test
	public void statusFramesFollowTheDrawerAndReportOneErrorWhileOutputIsPending() throws Exception {
		CashDrawerBaseService drawer = new CashDrawerBaseService();
		dispatcher.setCashDrawerService(drawer);
		// These frames differ only in their first byte; the test expects 0x14 to report the drawer
		// open and 0x10 to report it closed.
		assertTrue(dispatcher.isAutomaticStatusBack(ByteBuffer.wrap(new byte[]{0x14, 0, 0, 0x0F}), 4));
		assertTrue(((CashDrawerProperties) drawer.getProperties()).isDrawerOpened());
		assertTrue(dispatcher.isAutomaticStatusBack(ByteBuffer.wrap(new byte[]{0x10, 0, 0, 0x0F}), 4));
		assertFalse(((CashDrawerProperties) drawer.getProperties()).isDrawerOpened());
		// When the last byte is 0x0E instead of 0x0F, the frame is not taken as a status frame.
		assertFalse(dispatcher.isAutomaticStatusBack(ByteBuffer.wrap(new byte[]{0x10, 0, 0, 0x0E}), 4));

		pending.put(new Object());
		// With one job pending, the two frames give status 11, then one ErrorEvent with extended
		// code 201 and status 24.
		dispatcher.isAutomaticStatusBack(ByteBuffer.wrap(new byte[]{0x30, 0, 0, 0x0F}), 4);
		dispatcher.isAutomaticStatusBack(ByteBuffer.wrap(new byte[]{0x3C, 0, 0, 0x0F}), 4);
		assertEquals(11, ((StatusUpdateEvent) events.poll()).getStatus());
		assertEquals(201, ((ErrorEvent) events.poll()).getErrorCodeExtended());
		assertEquals(24, ((StatusUpdateEvent) events.poll()).getStatus());
		assertTrue(events.isEmpty());

		// The job the error interrupted completes without an event; the next one with its own id.
		outputIDs.addAll(java.util.List.of(1, 2));
		dispatch(join("_BIXOLON\0"));
		dispatch(join("_BIXOLON\0"));
		// The only completion carries 2, so the first reply consumed id 1 rather than leaving it
		// for the second.
		assertEquals(2, ((OutputCompleteEvent) events.poll()).getOutputID());
		assertTrue(events.isEmpty());
	}
}
