/*
 * Turns bytes received from a Bluetooth LE printer link into JavaPOS events and device property
 * updates. dispatch chooses what a buffered response is: the answer to a pending direct-IO
 * command, a "_BIXOLON" acknowledgement that completes the oldest output job, or magnetic stripe
 * data handed to dispatchForMSR. dispatchForMSR writes track data into MSRProperties and may queue
 * a DataEvent. isAutomaticStatusBack checks 4-byte status frames and tracks cover, paper and
 * drawer state, queueing StatusUpdateEvent and ErrorEvent. It shares errorReported and
 * outputCompletePending with dispatch, so an error during a job suppresses that job's
 * OutputCompleteEvent. The buffer is cleared once a response is consumed and otherwise left as it
 * is.
 */
package com.fenvilia.services.runnable;

import com.fenvilia.printer.MobileCommand;
import com.fenvilia.printer.PrinterCommand;
import com.fenvilia.printer.builder.TripleDes;
import com.fenvilia.services.cashdrawer.CashDrawerBaseService;
import com.fenvilia.services.cashdrawer.CashDrawerProperties;
import com.fenvilia.services.msr.MSRBaseService;
import com.fenvilia.services.msr.MSRProperties;
import com.fenvilia.services.posprinter.POSPrinterBaseService;
import com.fenvilia.services.posprinter.POSPrinterProperties;
import com.fenvilia.util.BXLUtility;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.BlockingQueue;

import jpos.JposConst;
import jpos.MSRConst;
import jpos.POSPrinterConst;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;

public class ReadDataDispatchforBLE {
	private static final String TAG = ReadDataDispatchforBLE.class.getSimpleName();

	private static final int BUFFER_SIZE = 1024;

	/**
	 * Source of every printer event and of the pending direct-IO command number that dispatch
	 * reads and resets.
	 */
	private final POSPrinterBaseService printerService;
	/**
	 * Receives every event built here, for printer, MSR and direct IO alike, and put() blocks if
	 * the queue is bounded and full.
	 */
	private final BlockingQueue eventQueue;
	/**
	 * Holds Integer output ids; dispatch takes one per "_BIXOLON" acknowledgement, so ids must be
	 * queued in job order.
	 */
	private final BlockingQueue outputCompleteQueue;
	/**
	 * Only checked for emptiness: a non-empty queue means a job is in progress when a cover or
	 * paper error arrives.
	 */
	private final BlockingQueue pendingQueue;

	private CashDrawerBaseService cashDrawerService;
	private MSRBaseService msrService;
	/**
	 * Receives raw 4-byte MSR frames that start with 0x37 0x80; it is set together with
	 * msrService.
	 */
	private BlockingQueue msrDataQueue;

	/**
	 * Set after the first ErrorEvent so later errors queue no more ErrorEvents; it is cleared only
	 * when a status frame equals the initial automatic status value.
	 */
	private boolean errorReported = false;
	/**
	 * Set by isAutomaticStatusBack when an error hits while pendingQueue is non-empty, and read
	 * and reset by dispatch on the next acknowledgement.
	 */
	private boolean outputCompletePending = false;
	/**
	 * Sequence number for DirectIOEvent, incremented once per event queued.
	 */
	private int directIOSequence;



	/**
	 * Drawer and MSR services are attached later through the setters; until then drawer state is
	 * not tracked and MSR data is ignored.
	 */
	public ReadDataDispatchforBLE(
			POSPrinterBaseService service
			, BlockingQueue queue
			, BlockingQueue outputCompleteQueue
			, BlockingQueue pendingQueue) {

		this.printerService = service;
		this.eventQueue = queue;
		this.outputCompleteQueue = outputCompleteQueue;
		this.pendingQueue = pendingQueue;
	}


	/**
	 * Splits a plain (unencrypted) MSR frame into three track arrays indexed by track number, with
	 * empty arrays for tracks not requested. The frame must begin with the header for the
	 * requested track mask and end with MSR_NORMAL_END. Multi-track frames separate tracks with
	 * 0x1C. Returns null if the header or end does not match, a separator is missing, or the mask
	 * is not one of the six combinations.
	 */
	private static byte[][] splitNormalTracks(int tracksToRead, byte[] response) {
		byte[][] dataSet = null;
		int index;
		switch (tracksToRead) {
			case MSRConst.MSR_TR_1:
				if (BXLUtility.equals(MobileCommand.MSR_NORMAL_TRACK_1_HEADER
						, BXLUtility.copyOfRange(response, 0, MobileCommand.MSR_NORMAL_TRACK_1_HEADER.length))
						&& BXLUtility.equals(MobileCommand.MSR_NORMAL_END
						, BXLUtility.copyOfRange(response, response.length - MobileCommand.MSR_NORMAL_END.length, response.length))) {

					dataSet = new byte[3][];
					dataSet[0] = new byte[response.length - MobileCommand.MSR_NORMAL_TRACK_1_HEADER.length - MobileCommand.MSR_NORMAL_END.length];
					System.arraycopy(response, MobileCommand.MSR_NORMAL_TRACK_1_HEADER.length, dataSet[0], 0, dataSet[0].length);
					dataSet[1] = new byte[0];
					dataSet[2] = new byte[0];
				}
				break;
			case MSRConst.MSR_TR_2:
				if (BXLUtility.equals(MobileCommand.MSR_NORMAL_TRACK_2_HEADER
						, BXLUtility.copyOfRange(response, 0, MobileCommand.MSR_NORMAL_TRACK_2_HEADER.length))
						&& BXLUtility.equals(MobileCommand.MSR_NORMAL_END
						, BXLUtility.copyOfRange(response, response.length - MobileCommand.MSR_NORMAL_END.length, response.length))) {

					dataSet = new byte[3][];
					dataSet[0] = new byte[0];
					dataSet[1] = new byte[response.length - MobileCommand.MSR_NORMAL_TRACK_2_HEADER.length - MobileCommand.MSR_NORMAL_END.length];
					System.arraycopy(response, MobileCommand.MSR_NORMAL_TRACK_1_HEADER.length, dataSet[1], 0, dataSet[1].length);
					dataSet[2] = new byte[0];
				}
				break;
			case MSRConst.MSR_TR_3:
				if (BXLUtility.equals(MobileCommand.MSR_NORMAL_TRACK_3_HEADER
						, BXLUtility.copyOfRange(response, 0, MobileCommand.MSR_NORMAL_TRACK_3_HEADER.length))
						&& BXLUtility.equals(MobileCommand.MSR_NORMAL_END
						, BXLUtility.copyOfRange(response, response.length - MobileCommand.MSR_NORMAL_END.length, response.length))) {

					dataSet = new byte[3][];
					dataSet[0] = new byte[0];
					dataSet[1] = new byte[0];
					dataSet[2] = new byte[response.length - MobileCommand.MSR_NORMAL_TRACK_3_HEADER.length - MobileCommand.MSR_NORMAL_END.length];
					System.arraycopy(response, MobileCommand.MSR_NORMAL_TRACK_3_HEADER.length, dataSet[2], 0, dataSet[2].length);
				}
				break;
			case MSRConst.MSR_TR_1_2:
				if (BXLUtility.equals(MobileCommand.MSR_NORMAL_TRACK_1_2_HEADER
						, BXLUtility.copyOfRange(response, 0, MobileCommand.MSR_NORMAL_TRACK_1_2_HEADER.length))
						&& BXLUtility.equals(MobileCommand.MSR_NORMAL_END
						, BXLUtility.copyOfRange(response, response.length - MobileCommand.MSR_NORMAL_END.length, response.length))) {

					// The 0x1C separator is searched only between the header and the end marker,
					// so a 0x1C inside either one is not matched.
					index = BXLUtility.linearSearch(response, MobileCommand.MSR_NORMAL_TRACK_1_2_HEADER.length
							, response.length - MobileCommand.MSR_NORMAL_END.length, (byte) 0x1C);
					if (index < 0) {
						break;
					}
					dataSet = new byte[3][];
					// Example with a 3-byte header, a 2-byte end and 20 bytes in all with the
					// separator at 10: track 1 is bytes 3..9 (7 bytes) and track 2 is 20-2-10-1 =
					// 7 bytes, bytes 11..17.
					dataSet[0] = new byte[index - MobileCommand.MSR_NORMAL_TRACK_1_2_HEADER.length];
					System.arraycopy(response, MobileCommand.MSR_NORMAL_TRACK_1_2_HEADER.length, dataSet[0], 0, dataSet[0].length);
					dataSet[1] = new byte[response.length - MobileCommand.MSR_NORMAL_END.length - index - 1];
					System.arraycopy(response, index + 1, dataSet[1], 0, dataSet[1].length);
					dataSet[2] = new byte[0];
				}
				break;
			case MSRConst.MSR_TR_2_3:
				if (BXLUtility.equals(MobileCommand.MSR_NORMAL_TRACK_2_3_HEADER
						, BXLUtility.copyOfRange(response, 0, MobileCommand.MSR_NORMAL_TRACK_2_3_HEADER.length))
						&& BXLUtility.equals(MobileCommand.MSR_NORMAL_END
						, BXLUtility.copyOfRange(response, response.length - MobileCommand.MSR_NORMAL_END.length, response.length))) {

					index = BXLUtility.linearSearch(response, MobileCommand.MSR_NORMAL_TRACK_2_3_HEADER.length
							, response.length - MobileCommand.MSR_NORMAL_END.length, (byte) 0x1C);
					if ((index < 0)) {
						break;
					}
					dataSet = new byte[3][];
					dataSet[0] = new byte[0];
					dataSet[1] = new byte[index - MobileCommand.MSR_NORMAL_TRACK_2_3_HEADER.length];
					System.arraycopy(response, MobileCommand.MSR_NORMAL_TRACK_2_3_HEADER.length, dataSet[1], 0, dataSet[1].length);
					dataSet[2] = new byte[response.length - MobileCommand.MSR_NORMAL_END.length - index - 1];
					System.arraycopy(response, index + 1, dataSet[2], 0, dataSet[2].length);
				}
				break;
			case MSRConst.MSR_TR_1_2_3:
				if (BXLUtility.equals(MobileCommand.MSR_NORMAL_TRACK_1_2_3_HEADER
						, BXLUtility.copyOfRange(response, 0, MobileCommand.MSR_NORMAL_TRACK_1_2_3_HEADER.length))
						&& BXLUtility.equals(MobileCommand.MSR_NORMAL_END
						, BXLUtility.copyOfRange(response, response.length - MobileCommand.MSR_NORMAL_END.length, response.length))) {

					// Three tracks need two separators; track 1 is allocated before the second is
					// found, and the whole result is dropped if it is missing.
					index = BXLUtility.linearSearch(response, MobileCommand.MSR_NORMAL_TRACK_1_2_3_HEADER.length
							, response.length - MobileCommand.MSR_NORMAL_END.length, (byte) 0x1C);
					if ((index < 0)) {
						break;
					}
					dataSet = new byte[3][];
					dataSet[0] = new byte[index - MobileCommand.MSR_NORMAL_TRACK_1_2_3_HEADER.length];
					System.arraycopy(response, MobileCommand.MSR_NORMAL_TRACK_1_2_3_HEADER.length, dataSet[0], 0, dataSet[0].length);
					int index2 = BXLUtility.linearSearch(response, index + 1
							, response.length - MobileCommand.MSR_NORMAL_END.length, (byte) 0x1C);
					if ((index2 < 0)) {
						dataSet = null;
						break;
					}
					dataSet[1] = new byte[index2 - index - 1];
					System.arraycopy(response, index + 1, dataSet[1], 0, dataSet[1].length);
					dataSet[2] = new byte[response.length - MobileCommand.MSR_NORMAL_END.length - index2 - 1];
					System.arraycopy(response, index2 + 1, dataSet[2], 0, dataSet[2].length);
				}
				break;
		}
		return dataSet;
	}

	/**
	 * Splits a frame whose tracks are each wrapped in a multi-byte sentinel header and footer.
	 * trackIndex is the first requested track and loop is how many consecutive tracks follow it. A
	 * track whose header is absent stays empty and the next search starts from the same place. A
	 * header without a footer ends the scan. Returns null for an unknown mask or when no track was
	 * found.
	 */
	private static byte[][] splitMultiByteTracks(int tracksToRead, byte[] response) {
		byte[][] dataSet;
		boolean trackFound = false;
		int trackIndex;
		int startIndex;
		int startIndex2;
		int endIndex;
		int loop;
		switch (tracksToRead) {
			case MSRConst.MSR_TR_1:
				trackIndex = 0;
				loop = 1;
				break;
			case MSRConst.MSR_TR_2:
				trackIndex = 1;
				loop = 1;
				break;
			case MSRConst.MSR_TR_3:
				trackIndex = 2;
				loop = 1;
				break;
			case MSRConst.MSR_TR_1_2:
				trackIndex = 0;
				loop = 2;
				break;
			case MSRConst.MSR_TR_2_3:
				trackIndex = 1;
				loop = 2;
				break;
			case MSRConst.MSR_TR_1_2_3:
				trackIndex = 0;
				loop = 3;
				break;
			default:
				return null;
		}
		// Every slot starts as an empty array, so callers can read lengths of tracks that were
		// skipped.
		startIndex = 0;
		dataSet = new byte[3][];
		for (int i = 0; i < 3; i++) {
			dataSet[i] = new byte[0];
		}

		for (int i = 0; i < loop; i++) {
			byte[] sentinelHeader;
			byte[] sentinelFooter;
			switch (trackIndex) {
				case 0:
					sentinelHeader = MobileCommand.MSR_MULTI_BYTE_SENTINEL_TRACK1_HEADER;
					sentinelFooter = MobileCommand.MSR_MULTI_BYTE_SENTINEL_TRACK1_FOOTER;
					break;
				case 1:
					sentinelHeader = MobileCommand.MSR_MULTI_BYTE_SENTINEL_TRACK2_HEADER;
					sentinelFooter = MobileCommand.MSR_MULTI_BYTE_SENTINEL_TRACK2_FOOTER;
					break;
				case 2:
					sentinelHeader = MobileCommand.MSR_MULTI_BYTE_SENTINEL_TRACK3_HEADER;
					sentinelFooter = MobileCommand.MSR_MULTI_BYTE_SENTINEL_TRACK3_FOOTER;
					break;
				default:
					sentinelHeader = null;
					sentinelFooter = null;
					break;
			}
			trackIndex++;

			// startIndex only moves forward past the last footer, so the tracks must appear in
			// ascending order within the frame.
			startIndex2 = BXLUtility.linearSearch(response, startIndex, response.length, sentinelHeader);
			if (startIndex2 < 0) {
				continue;
			}
			// The footer search starts footer-length bytes after the header's start position, not
			// after the header's end.
			endIndex = BXLUtility.linearSearch(response, sentinelFooter.length + startIndex2, response.length
					, sentinelFooter);
			if (endIndex < 0) {
				break;
			}
			// trackIndex has already been advanced, so trackIndex - 1 is the slot of the track
			// just matched.
			dataSet[trackIndex - 1] = BXLUtility.copyOfRange(response, startIndex2 + sentinelHeader.length, endIndex);
			startIndex = endIndex + sentinelFooter.length;
			trackFound = true;
		}

		if (!trackFound) {
			dataSet = null;
		}
		return dataSet;
	}

	/**
	 * Called with a buffer whose position marks the end of the received bytes. A pending direct-IO
	 * command takes priority over all other readings of the data. Otherwise the bytes are either a
	 * job acknowledgement or MSR data. InterruptedException comes from the blocking queue
	 * operations.
	 */
	public void dispatch(ByteBuffer r_buff) throws InterruptedException {
		// Reading the command and resetting it to 0 means each command's response is handled once;
		// later data goes to the other branch.
		int command = printerService.getDirectIOCommand();
		if (command > 0) {
			printerService.setDirectIOCommand(0);
		} else {
			// Decoded with the platform default charset, only to look for the "_BIXOLON" marker
			// anywhere in the received bytes.
			String stringData = new String(r_buff.array(), 0, r_buff.position());
			int checkBixolon = stringData.trim().indexOf("_BIXOLON");
			// Data without the marker is treated as a card swipe; dispatchForMSR decides whether
			// to clear the buffer.
			if (checkBixolon < 0) {

				dispatchForMSR(r_buff);
				return;

			} else {
				// The job's output id is taken off the queue either way; when a cover or paper error
				// has already set outputCompletePending, no OutputCompleteEvent is queued for it and
				// the flag is reset. take() blocks until an output id is queued.
				Integer outputId = (Integer) outputCompleteQueue.take();
				if (!outputCompletePending) {

					eventQueue.put(new OutputCompleteEvent(printerService, outputId.intValue()));

				}
				outputCompletePending = false;
			}

			r_buff.clear();

			return;
		}

		switch (command) {
			// Commands other than 1 to 3 fall through the switch, leaving the command reset and
			// the buffer unchanged.
			case 1:
				// raw direct I/O response
				eventQueue.put(new DirectIOEvent(printerService, directIOSequence++, 0
						, BXLUtility.copyOfRange(r_buff.array(), 0, r_buff.position())));
				r_buff.clear();
				break;
			case 2:
				// battery status response
				if (BXLUtility.equals(r_buff.array(), MobileCommand.BATTERY_STATUS_RESPONSE_HEADER, MobileCommand.BATTERY_STATUS_RESPONSE_HEADER.length)) {

					// The response is accepted only once its last received byte is 0x00; before
					// that the method returns without clearing, so the buffered bytes stay as they
					// are.
					if (r_buff.get(r_buff.position() - 1) != 0x00) {
						return;
					}

					// The byte after the header is passed as the event's data value, and no byte
					// array is attached.
					byte data1 = r_buff.get(2);
					eventQueue.put(new DirectIOEvent(printerService, directIOSequence++, data1, null));
					r_buff.clear();
				}
				break;
			case 3:
				// memory switch setting response
				if (!BXLUtility.equals(BXLUtility.copyOfRange(r_buff.array(), 0, r_buff.position()), MobileCommand.MEMORY_SWITCH_START_SETTING_RESPONSE)) {
					// Any received bytes that are not exactly the expected response leave the
					// buffer uncleared.
					return;
				}
				r_buff.clear();
				break;
		}
	}

	/**
	 * Does nothing until setMSRService has been called. The data is parsed according to the
	 * current MSRProperties: sentinel-framed tracks with 3DEA DUKPT encryption, otherwise plain
	 * header/separator/end frames. Parsed tracks are written to the properties before any
	 * DataEvent is queued, so readers see the new data when the event arrives. Data that does not
	 * parse leaves the buffer in place.
	 */
	public void dispatchForMSR(ByteBuffer r_buff) throws InterruptedException {

		if(msrService!=null) {

			// A frame of exactly four bytes, 0x37 0x80, a letter from 'A' to 'H', 0x00, is
			// forwarded whole to msrDataQueue; parsing still runs afterwards, now on an empty
			// buffer.
			if ((r_buff.position() == 4) && (r_buff.get(0) == 0x37) && ((r_buff.get(1) & 0xff) == 0x80) && (r_buff.get(2) >= 'A') && (r_buff.get(2) <= 'H') && (r_buff.get(3) == 0x00)) {

				msrDataQueue.put(BXLUtility.copyOfRange(r_buff.array(), 0, r_buff.position()));
				r_buff.clear();
			}

			// Stays null unless a branch below parses the data, and null blocks both the property
			// update and the DataEvent.
			byte[][] dataSet = null;

			MSRProperties properties = (MSRProperties) msrService.getProperties();

			// The same sentinel parsing as splitMultiByteTracks is done inline here, followed by
			// decryption.
			if (properties.getDataEncryptionAlgorithm() == MSRConst.MSR_DE_3DEA_DUKPT) {
				int tracksToRead = properties.getTracksToRead();
				byte[] encryptedMSRData = BXLUtility.copyOfRange(r_buff.array(), 0, r_buff.position());
				boolean trackFound = false;
				int trackIndex;
				int startIndex;
				int startIndex2;
				int endIndex;
				int loop;
				// An unknown mask gives loop = 0, so no track is found and dataSet ends up null.
				switch (tracksToRead) {
					case MSRConst.MSR_TR_1:
						trackIndex = 0;
						loop = 1;
						break;
					case MSRConst.MSR_TR_2:
						trackIndex = 1;
						loop = 1;
						break;
					case MSRConst.MSR_TR_3:
						trackIndex = 2;
						loop = 1;
						break;
					case MSRConst.MSR_TR_1_2:
						trackIndex = 0;
						loop = 2;
						break;
					case MSRConst.MSR_TR_2_3:
						trackIndex = 1;
						loop = 2;
						break;
					case MSRConst.MSR_TR_1_2_3:
						trackIndex = 0;
						loop = 3;
						break;
					default:
						loop = 0;
						trackIndex = 0;
				}
				// Example: for mask MSR_TR_2_3, trackIndex 1 and loop 2 search the track 2
				// sentinels and then the track 3 sentinels.
				startIndex = 0;

				dataSet = new byte[3][];
				for (int i = 0; i < 3; i++) {
					dataSet[i] = new byte[0];
				}

				// Each track is stored in the slot of its own number, e.g. for mask 6 track 2 in
				// dataSet[1] and track 3 in dataSet[2].
				for (int i = 0; i < loop; i++) {
					byte[] sentinelHeader;
					byte[] sentinelFooter;
					switch (trackIndex) {
						case 0:
							sentinelHeader = MobileCommand.MSR_MULTI_BYTE_SENTINEL_TRACK1_HEADER;
							sentinelFooter = MobileCommand.MSR_MULTI_BYTE_SENTINEL_TRACK1_FOOTER;
							break;
						case 1:
							sentinelHeader = MobileCommand.MSR_MULTI_BYTE_SENTINEL_TRACK2_HEADER;
							sentinelFooter = MobileCommand.MSR_MULTI_BYTE_SENTINEL_TRACK2_FOOTER;
							break;
						case 2:
							sentinelHeader = MobileCommand.MSR_MULTI_BYTE_SENTINEL_TRACK3_HEADER;
							sentinelFooter = MobileCommand.MSR_MULTI_BYTE_SENTINEL_TRACK3_FOOTER;
							break;
						default:
							sentinelHeader = null;
							sentinelFooter = null;
							break;
					}
					trackIndex++;

					startIndex2 = BXLUtility.linearSearch(encryptedMSRData, startIndex, encryptedMSRData.length
							, sentinelHeader);
					if (startIndex2 < 0) {
						continue;
					}
					endIndex = BXLUtility.linearSearch(encryptedMSRData, sentinelFooter.length + startIndex2, encryptedMSRData.length
							, sentinelFooter);
					// A header found without a matching footer stops the scan; tracks already
					// extracted are kept.
					if (endIndex < 0) {
						break;
					}
					dataSet[trackIndex - 1] = BXLUtility.copyOfRange(encryptedMSRData, startIndex2 + sentinelHeader.length, endIndex);
					startIndex = endIndex + sentinelFooter.length;
					trackFound = true;
				}

				// Nothing is written to the properties unless at least one track was extracted.
				if (!trackFound) {
					dataSet = null;
				}
				if (dataSet != null) {
					r_buff.clear();

					// Encrypted lengths and bytes are stored for all three tracks, including empty
					// ones, so values from an earlier swipe are replaced.
					properties.setTrack1EncryptedDataLength(dataSet[0].length);
					properties.setTrack2EncryptedDataLength(dataSet[1].length);
					properties.setTrack3EncryptedDataLength(dataSet[2].length);

					properties.setTrack1EncryptedData(dataSet[0]);
					properties.setTrack2EncryptedData(dataSet[1]);
					properties.setTrack3EncryptedData(dataSet[2]);

					// Only non-empty tracks go through TripleDes.decrypt; an empty track is stored
					// as the empty array itself.
					if (dataSet[0].length > 0) {
						properties.setTrack1Data(TripleDes.decrypt(dataSet[0]));
					} else {
						properties.setTrack1Data(dataSet[0]);
					}

					if (dataSet[1].length > 0) {
						properties.setTrack2Data(TripleDes.decrypt(dataSet[1]));
					} else {
						properties.setTrack2Data(dataSet[1]);
					}

					if (dataSet[2].length > 0) {
						properties.setTrack3Data(TripleDes.decrypt(dataSet[2]));
					} else {
						properties.setTrack3Data(dataSet[2]);
					}
				}
			} else {
				// Plain frames: the same parsing as splitNormalTracks, done inline, and the track
				// bytes are stored without decryption.
				int tracksToRead = properties.getTracksToRead();

				byte[] msrData = BXLUtility.copyOfRange(r_buff.array(), 0, r_buff.position());

				// An unknown mask matches no case and leaves dataSet null.
				switch (tracksToRead) {
					case MSRConst.MSR_TR_1:
						if (BXLUtility.equals(MobileCommand.MSR_NORMAL_TRACK_1_HEADER
								, BXLUtility.copyOfRange(msrData, 0, MobileCommand.MSR_NORMAL_TRACK_1_HEADER.length))
								&& BXLUtility.equals(MobileCommand.MSR_NORMAL_END
								, BXLUtility.copyOfRange(msrData, msrData.length - MobileCommand.MSR_NORMAL_END.length, msrData.length))) {

							dataSet = new byte[3][];
							dataSet[0] = new byte[msrData.length - MobileCommand.MSR_NORMAL_TRACK_1_HEADER.length - MobileCommand.MSR_NORMAL_END.length];
							System.arraycopy(msrData, MobileCommand.MSR_NORMAL_TRACK_1_HEADER.length, dataSet[0], 0, dataSet[0].length);
							dataSet[1] = new byte[0];
							dataSet[2] = new byte[0];
						}
						break;
					case MSRConst.MSR_TR_2:
						if (BXLUtility.equals(MobileCommand.MSR_NORMAL_TRACK_2_HEADER
								, BXLUtility.copyOfRange(msrData, 0, MobileCommand.MSR_NORMAL_TRACK_2_HEADER.length))
								&& BXLUtility.equals(MobileCommand.MSR_NORMAL_END
								, BXLUtility.copyOfRange(msrData, msrData.length - MobileCommand.MSR_NORMAL_END.length, msrData.length))) {

							dataSet = new byte[3][];
							dataSet[0] = new byte[0];
							dataSet[1] = new byte[msrData.length - MobileCommand.MSR_NORMAL_TRACK_2_HEADER.length - MobileCommand.MSR_NORMAL_END.length];
							System.arraycopy(msrData, MobileCommand.MSR_NORMAL_TRACK_1_HEADER.length, dataSet[1], 0, dataSet[1].length);
							dataSet[2] = new byte[0];
						}
						break;
					case MSRConst.MSR_TR_3:
						if (BXLUtility.equals(MobileCommand.MSR_NORMAL_TRACK_3_HEADER
								, BXLUtility.copyOfRange(msrData, 0, MobileCommand.MSR_NORMAL_TRACK_3_HEADER.length))
								&& BXLUtility.equals(MobileCommand.MSR_NORMAL_END
								, BXLUtility.copyOfRange(msrData, msrData.length - MobileCommand.MSR_NORMAL_END.length, msrData.length))) {

							dataSet = new byte[3][];
							dataSet[0] = new byte[0];
							dataSet[1] = new byte[0];
							dataSet[2] = new byte[msrData.length - MobileCommand.MSR_NORMAL_TRACK_3_HEADER.length - MobileCommand.MSR_NORMAL_END.length];
							System.arraycopy(msrData, MobileCommand.MSR_NORMAL_TRACK_3_HEADER.length, dataSet[2], 0, dataSet[2].length);
						}
						break;
					case MSRConst.MSR_TR_1_2:
						if (BXLUtility.equals(MobileCommand.MSR_NORMAL_TRACK_1_2_HEADER
								, BXLUtility.copyOfRange(msrData, 0, MobileCommand.MSR_NORMAL_TRACK_1_2_HEADER.length))
								&& BXLUtility.equals(MobileCommand.MSR_NORMAL_END
								, BXLUtility.copyOfRange(msrData, msrData.length - MobileCommand.MSR_NORMAL_END.length, msrData.length))) {

							int index = BXLUtility.linearSearch(msrData, MobileCommand.MSR_NORMAL_TRACK_1_2_HEADER.length
									, msrData.length - MobileCommand.MSR_NORMAL_END.length, (byte) 0x1C);
							if (index < 0) {
								break;
							}
							dataSet = new byte[3][];
							dataSet[0] = new byte[index - MobileCommand.MSR_NORMAL_TRACK_1_2_HEADER.length];
							System.arraycopy(msrData, MobileCommand.MSR_NORMAL_TRACK_1_2_HEADER.length, dataSet[0], 0, dataSet[0].length);
							// The second track starts one past the separator, as in case 7.
							dataSet[1] = new byte[msrData.length - MobileCommand.MSR_NORMAL_END.length - index - 1];
							System.arraycopy(msrData, index + 1, dataSet[1], 0, dataSet[1].length);
							dataSet[2] = new byte[0];
						}
						break;
					case MSRConst.MSR_TR_2_3:
						if (BXLUtility.equals(MobileCommand.MSR_NORMAL_TRACK_2_3_HEADER
								, BXLUtility.copyOfRange(msrData, 0, MobileCommand.MSR_NORMAL_TRACK_2_3_HEADER.length))
								&& BXLUtility.equals(MobileCommand.MSR_NORMAL_END
								, BXLUtility.copyOfRange(msrData, msrData.length - MobileCommand.MSR_NORMAL_END.length, msrData.length))) {

							int index = BXLUtility.linearSearch(msrData, MobileCommand.MSR_NORMAL_TRACK_2_3_HEADER.length
									, msrData.length - MobileCommand.MSR_NORMAL_END.length, (byte) 0x1C);
							if ((index < 0)) {
								break;
							}
							dataSet = new byte[3][];
							dataSet[0] = new byte[0];
							dataSet[1] = new byte[index - MobileCommand.MSR_NORMAL_TRACK_2_3_HEADER.length];
							System.arraycopy(msrData, MobileCommand.MSR_NORMAL_TRACK_2_3_HEADER.length, dataSet[1], 0, dataSet[1].length);
							dataSet[2] = new byte[msrData.length - MobileCommand.MSR_NORMAL_END.length - index - 1];
							System.arraycopy(msrData, index + 1, dataSet[2], 0, dataSet[2].length);
						}
						break;
					case MSRConst.MSR_TR_1_2_3:
						if (BXLUtility.equals(MobileCommand.MSR_NORMAL_TRACK_1_2_3_HEADER
								, BXLUtility.copyOfRange(msrData, 0, MobileCommand.MSR_NORMAL_TRACK_1_2_3_HEADER.length))
								&& BXLUtility.equals(MobileCommand.MSR_NORMAL_END
								, BXLUtility.copyOfRange(msrData, msrData.length - MobileCommand.MSR_NORMAL_END.length, msrData.length))) {

							// For three tracks the first 0x1C ends track 1 and the second
							// separates track 2 from track 3, e.g. separators at 10 and 15 with a
							// 3-byte header give track 1 as bytes 3..9 and track 2 as bytes
							// 11..14.
							int index = BXLUtility.linearSearch(msrData, MobileCommand.MSR_NORMAL_TRACK_1_2_3_HEADER.length
									, msrData.length - MobileCommand.MSR_NORMAL_END.length, (byte) 0x1C);
							if ((index < 0)) {
								break;
							}
							dataSet = new byte[3][];
							dataSet[0] = new byte[index - MobileCommand.MSR_NORMAL_TRACK_1_2_3_HEADER.length];
							System.arraycopy(msrData, MobileCommand.MSR_NORMAL_TRACK_1_2_3_HEADER.length, dataSet[0], 0, dataSet[0].length);
							// The second search starts one past the first separator, so an empty
							// track 2 (two adjacent separators) gives a zero-length array.
							int index2 = BXLUtility.linearSearch(msrData, index + 1
									, msrData.length - MobileCommand.MSR_NORMAL_END.length, (byte) 0x1C);
							if ((index2 < 0)) {
								dataSet = null;
								break;
							}
							dataSet[1] = new byte[index2 - index - 1];
							System.arraycopy(msrData, index + 1, dataSet[1], 0, dataSet[1].length);
							dataSet[2] = new byte[msrData.length - MobileCommand.MSR_NORMAL_END.length - index2 - 1];
							System.arraycopy(msrData, index2 + 1, dataSet[2], 0, dataSet[2].length);
						}
						break;
				}
				// Track data replaces all three properties together, so a track not read is reset
				// to empty.
				if (dataSet != null) {
					r_buff.clear();

					properties.setTrack1Data(dataSet[0]);
					properties.setTrack2Data(dataSet[1]);
					properties.setTrack3Data(dataSet[2]);
				}
			}

			// A DataEvent is queued only for data parsed in this call and only while both data
			// events and the device are enabled.
			if (properties.isDataEventEnabled()) {
				if (dataSet != null) {
					// Packs the three track lengths into one int status: with little-endian order,
					// lengths 10, 20 and 0 give 0x0000140A = 5130. Each length keeps only its low
					// 8 bits.
					ByteBuffer trackData = ByteBuffer.allocate(4);
					trackData.order(ByteOrder.LITTLE_ENDIAN);
					trackData.put((byte) dataSet[0].length);
					trackData.put((byte) dataSet[1].length);
					trackData.put((byte) dataSet[2].length);
					trackData.put((byte) 0);
					if (properties.isDeviceEnabled() && properties.isDataEventEnabled()) {
						eventQueue.put(new DataEvent(msrService, trackData.getInt(0)));
					}
				}
			}
		}
	}


	/**
	 * Returns false, changing nothing, unless the first length bytes of r_buff form a 4-byte
	 * status frame with the fixed bit layout. Otherwise it updates cover, receipt-empty, near-end
	 * and drawer state in the properties and returns true. Each condition raises one
	 * StatusUpdateEvent when it changes, not on every frame. Errors raised while pendingQueue is
	 * non-empty set outputCompletePending and queue at most one ErrorEvent until errorReported is
	 * cleared.
	 */
	public boolean isAutomaticStatusBack(ByteBuffer r_buff, int length) throws InterruptedException {
		byte[] sbData;
		CashDrawerProperties cp;
		POSPrinterProperties pp;

		// Copies length bytes by absolute index from the start of the buffer, ignoring its
		// position.
		sbData = new byte[length];
		for (int i = 0; i < length; i++) {
			sbData[i] = r_buff.get(i);
		}

		// Frame check: byte 0 must have bit 4 set and bits 0, 1 and 7 clear; byte 1 must have bits
		// 0, 1 and 7 clear; byte 2 must have bits 4 to 7 clear; byte 3 must be exactly 0x0F.
		// Frames shorter than four bytes are rejected before any byte is indexed.
		if ((length < 4)
				|| (sbData[0] & (1)) != 0 || (sbData[0] & (1 << 1)) != 0
				|| (sbData[0] & (1 << 4)) != (1 << 4) || (sbData[0] & (1 << 7)) != 0
				|| (sbData[1] & (1)) != 0 || (sbData[1] & (1 << 1)) != 0
				|| (sbData[1] & (1 << 7)) != 0
				|| (sbData[2] & (1 << 4)) != 0 || (sbData[2] & (1 << 5)) != 0
				|| (sbData[2] & (1 << 6)) != 0 || (sbData[2] & (1 << 7)) != 0
				|| (sbData[3] != (1 | (1 << 1) | (1 << 2) | (1 << 3)))
		) {
			return false;
		}

		// A frame equal to the initial status value allows the next error to raise an ErrorEvent
		// again.
		if ((sbData[0] == PrinterCommand.AUTOMATIC_STATUS_BACK_INITIAL_VALUE[0])
				&& (sbData[1] == PrinterCommand.AUTOMATIC_STATUS_BACK_INITIAL_VALUE[1])
				&& (sbData[2] == PrinterCommand.AUTOMATIC_STATUS_BACK_INITIAL_VALUE[2])
				&& (sbData[3] == PrinterCommand.AUTOMATIC_STATUS_BACK_INITIAL_VALUE[3])) {

			errorReported = false;

		}

		// Each condition below compares the stored flag with the frame bit, so only transitions
		// update state and queue events.
		pp = (POSPrinterProperties) this.printerService.getProperties();

		// cover state
		if (!pp.isCoverOpen() && ((sbData[0] & (1 << 5)) == (1 << 5))) {
			// Cover open is bit 5 of byte 0; it also moves the printer to the error state.
			pp.setCoverOpen(true);
			pp.setState(JposConst.JPOS_S_ERROR);
			eventQueue.put(new StatusUpdateEvent(printerService, POSPrinterConst.PTR_SUE_COVER_OPEN));
			if (!pendingQueue.isEmpty()) {
				outputCompletePending = true;
				if (!errorReported) {
					errorReported = true;
					eventQueue.put(new ErrorEvent(printerService, JposConst.JPOS_E_EXTENDED, POSPrinterConst.JPOS_EPTR_COVER_OPEN, 0, JposConst.JPOS_ER_RETRY));
				}
			}
		} else if (pp.isCoverOpen() && ((sbData[0] & (1 << 5)) != (1 << 5))) {
			pp.setCoverOpen(false);
			pp.setState(JposConst.JPOS_S_IDLE);
			eventQueue.put(new StatusUpdateEvent(printerService, POSPrinterConst.PTR_SUE_COVER_OK));
		}

		// receipt paper empty
		if (!pp.isRecEmpty() && ((sbData[0] & ((1 << 2) | (1 << 3) | (1 << 4))) == ((1 << 2) | (1 << 3) | (1 << 4)))) {
			// Receipt empty needs bits 2, 3 and 4 of byte 0 all set; since bit 4 is always set in
			// a valid frame, bits 2 and 3 decide it.
			pp.setRecEmpty(true);
			pp.setState(JposConst.JPOS_S_ERROR);
			eventQueue.put(new StatusUpdateEvent(printerService, POSPrinterConst.PTR_SUE_REC_EMPTY));
			if (!pendingQueue.isEmpty()) {
				outputCompletePending = true;
				if (!errorReported) {
					errorReported = true;
					eventQueue.put(new ErrorEvent(printerService, JposConst.JPOS_E_EXTENDED, POSPrinterConst.JPOS_EPTR_REC_EMPTY, 0, JposConst.JPOS_ER_RETRY));
				}
			}
		} else if (pp.isRecEmpty() && ((sbData[0] & ((1 << 2) | (1 << 3) | (1 << 4))) != ((1 << 2) | (1 << 3) | (1 << 4)))) {
			pp.setRecEmpty(false);
			pp.setState(JposConst.JPOS_S_IDLE);
			eventQueue.put(new StatusUpdateEvent(printerService, POSPrinterConst.PTR_SUE_REC_PAPEROK));
		}

		// receipt paper near end
		if (pp.isCoverOpen()) {
			// Near end is bits 0 and 1 of byte 2 both set; while the cover is open it changes
			// state and raises a status event, but no ErrorEvent.
			if (!pp.isRecNearEnd() && ((sbData[2] & ((1 << 0) | (1 << 1))) == ((1 << 0) | (1 << 1)))) {
				pp.setRecNearEnd(true);
				pp.setState(JposConst.JPOS_S_ERROR);
				eventQueue.put(new StatusUpdateEvent(printerService, POSPrinterConst.PTR_SUE_REC_NEAREMPTY));
			} else if (pp.isRecNearEnd() && ((sbData[2] & ((1 << 0) | (1 << 1))) != ((1 << 0) | (1 << 1)))) {
				pp.setRecNearEnd(false);
				pp.setState(JposConst.JPOS_S_IDLE);
				eventQueue.put(new StatusUpdateEvent(printerService, POSPrinterConst.PTR_SUE_REC_PAPEROK));
			}
		} else if (!pp.isCoverOpen()) {
			// With the cover closed, near end during a job also sets outputCompletePending and may
			// queue an ErrorEvent with the receipt-empty code.
			if (!pp.isRecNearEnd() && ((sbData[2] & ((1 << 0) | (1 << 1))) == ((1 << 0) | (1 << 1)))) {
				pp.setRecNearEnd(true);
				pp.setState(JposConst.JPOS_S_ERROR);
				eventQueue.put(new StatusUpdateEvent(printerService, POSPrinterConst.PTR_SUE_REC_NEAREMPTY));
				if (!pendingQueue.isEmpty()) {
					outputCompletePending = true;
					if (!errorReported) {
						errorReported = true;
						eventQueue.put(new ErrorEvent(printerService, JposConst.JPOS_E_EXTENDED, POSPrinterConst.JPOS_EPTR_REC_EMPTY, 0, JposConst.JPOS_ER_RETRY));
					}

				}
			} else if (pp.isRecNearEnd() && ((sbData[2] & ((1 << 0) | (1 << 1))) != ((1 << 0) | (1 << 1)))) {
				pp.setRecNearEnd(false);
				pp.setState(JposConst.JPOS_S_IDLE);
				eventQueue.put(new StatusUpdateEvent(printerService, POSPrinterConst.PTR_SUE_REC_PAPEROK));
			}
		}

		// The field is read once into a local, so the null check and the use below see the same
		// service even if the setter runs meanwhile.
		CashDrawerBaseService cashDrawer = this.cashDrawerService;
		if (cashDrawer != null) {
			cp = (CashDrawerProperties) cashDrawer.getProperties();
			// The drawer state follows bit 2 of byte 0 and is only stored; no event is queued for
			// it.
			if (!cp.isDrawerOpened() && ((sbData[0] & (1 << 2)) == (1 << 2))) {
				cp.setDrawerOpened(true);
			} else if (cp.isDrawerOpened() && ((sbData[0] & (1 << 2)) != (1 << 2))) {
				cp.setDrawerOpened(false);
			}
		}
		// True tells the caller the bytes were a status frame and have been handled here.
		return true;
	}

	/**
	 * Passing null stops drawer state tracking in isAutomaticStatusBack.
	 */
	public synchronized void setCashDrawerService(CashDrawerBaseService service) {
		this.cashDrawerService = service;
	}

	/**
	 * Sets the MSR service and its raw-frame queue together; a null service makes dispatchForMSR
	 * ignore all data.
	 */
	public synchronized void setMSRService(MSRBaseService MSRService, BlockingQueue msrDataQueue) {
		this.msrService = MSRService;
		this.msrDataQueue = msrDataQueue;
	}
}
