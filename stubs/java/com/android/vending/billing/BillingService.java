package com.android.vending.billing;

import android.app.Activity;

import java.util.HashSet;
import java.util.Set;

// Stand-in for the Play Store's in-app billing service. No store is reachable here: every item answers
// unpaid and a purchase request completes nothing. Only a test's own call to setPurchased marks an item paid.
public class BillingService {
	private static final Set<String> purchased = new HashSet<>();

	public static boolean isPurchased(String sku) {
		return purchased.contains(sku);
	}

	/** Asks the store to buy the item; the answer is whether the item is paid afterwards. */
	public static boolean purchase(Activity activity, String sku) {
		return isPurchased(sku);
	}

	public static void setPurchased(String sku, boolean paid) {
		if (paid) purchased.add(sku);
		else purchased.remove(sku);
	}
}
