package com.fenvilia.services;

import lombok.Getter;

/**
 * Data on its way to the printer. An output ID of -1 marks data that completes no output; an
 * external call is a caller waiting in synchronous mode until the data is written.
 */
@Getter
public class PrintJob {
	private final int outputID;
	private final byte[] data;
	private final boolean externalCall;

	public PrintJob(int outputID, byte[] data) {
		this(outputID, data, false);
	}

	public PrintJob(int outputID, byte[] data, boolean externalCall) {
		this.outputID = outputID;
		this.data = data;
		this.externalCall = externalCall;
	}
}
