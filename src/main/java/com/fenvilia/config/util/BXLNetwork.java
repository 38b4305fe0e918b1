package com.fenvilia.config.util;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Remembers the network addresses of the printers that were last claimed.
 */
public final class BXLNetwork {
	private static Set<String> searchedAddress = Collections.emptySet();

	private BXLNetwork() {
	}

	public static synchronized void setSearchedAddress(Set<String> addresses) {
		searchedAddress = new HashSet<>(addresses);
	}
}
