package com.fenvilia.services.msr;

import com.fenvilia.services.CommonService;

/**
 * The printer's magnetic card reader, whose records arrive over the printer's link.
 */
public class MSRBaseService extends CommonService {
	public MSRBaseService() {
		super(new MSRProperties());
	}
}
