package com.fenvilia.services.msr;

import com.fenvilia.services.CommonProperties;

import jpos.MSRConst;
import lombok.Getter;
import lombok.Setter;

/**
 * The UnifiedPOS MSR properties that card records fill.
 */
@Getter
@Setter
public class MSRProperties extends CommonProperties {
	private boolean dataEventEnabled;
	/** 2 when the reader sends the tracks 3DES-encrypted. */
	private int dataEncryptionAlgorithm;
	/** MSR_TR_1 (1), MSR_TR_2 (2), MSR_TR_3 (4) or their sums 3, 6, 7. */
	private int tracksToRead = MSRConst.MSR_TR_1_2_3;
	private byte[] track1Data = new byte[0], track2Data = new byte[0], track3Data = new byte[0];
	private byte[] track1EncryptedData = new byte[0], track2EncryptedData = new byte[0], track3EncryptedData = new byte[0];
	private int track1EncryptedDataLength, track2EncryptedDataLength, track3EncryptedDataLength;
}
