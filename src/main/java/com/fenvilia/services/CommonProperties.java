package com.fenvilia.services;

import jpos.JposConst;
import lombok.Getter;
import lombok.Setter;

/**
 * The UnifiedPOS properties every device service has.
 */
@Getter
@Setter
public class CommonProperties {
	private boolean claimed;
	private boolean deviceEnabled;
	private boolean freezeEvents;
	/** JposConst.JPOS_S_CLOSED, IDLE, BUSY or ERROR. */
	private int state = JposConst.JPOS_S_CLOSED;
	/** JposConst.JPOS_PS_UNKNOWN, ONLINE, OFF, OFFLINE or OFF_OFFLINE. */
	private int powerState = JposConst.JPOS_PS_UNKNOWN;
	private String checkHealthText = "";
}
