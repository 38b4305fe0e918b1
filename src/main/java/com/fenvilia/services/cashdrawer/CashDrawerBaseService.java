package com.fenvilia.services.cashdrawer;

import com.fenvilia.services.CommonService;

/**
 * The cash drawer on the printer's drawer port, whose state comes with the printer's status.
 */
public class CashDrawerBaseService extends CommonService {
	public CashDrawerBaseService() {
		super(new CashDrawerProperties());
	}
}
