package com.android.vending.billing;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for Google Play's in-app billing service. No store is reachable, so nothing is owned and no
 * purchase goes through (unpaid); only a test's own call to setPurchased marks a product owned.
 */
public class PlayBilling {
	private static final Set<String> owned = new HashSet<>();

	public static synchronized boolean isPurchased(String productId) {
		return owned.contains(productId);
	}

	/** Asks the store to buy the product: true when it is owned afterwards. */
	public static boolean purchase(String productId) {
		return isPurchased(productId);
	}

	public static synchronized void setPurchased(String productId, boolean purchased) {
		if (purchased) owned.add(productId); else owned.remove(productId);
	}
}
