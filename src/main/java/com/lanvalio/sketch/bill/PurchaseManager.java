package com.lanvalio.sketch.bill;

import com.android.vending.billing.PlayBilling;

/** The user's purchases, as the billing service reports them. */
public class PurchaseManager {
	public static final String SUBSCRIPTION = "sketch_subscription";

	public boolean hasPurchase() {
		return PlayBilling.isPurchased(SUBSCRIPTION);
	}
}
