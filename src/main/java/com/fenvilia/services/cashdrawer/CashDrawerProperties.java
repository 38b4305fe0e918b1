package com.fenvilia.services.cashdrawer;

import com.fenvilia.services.CommonProperties;

import lombok.Getter;
import lombok.Setter;

/**
 * The UnifiedPOS CashDrawer property that the printer's status frames update.
 */
@Getter
@Setter
public class CashDrawerProperties extends CommonProperties {
	private boolean drawerOpened;
}
