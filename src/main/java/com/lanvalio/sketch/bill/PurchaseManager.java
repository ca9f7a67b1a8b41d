package com.lanvalio.sketch.bill;

import com.android.vending.billing.PlayBilling;

/** The user's purchases, as the billing service reports them. */
public class PurchaseManager {
	public static final String SUBSCRIPTION = "sketch_subscription";
	public static final String REMOVE_ADS = "sketch_remove_ads";

	public boolean hasPurchase() {
		return PlayBilling.isPurchased(SUBSCRIPTION);
	}

	public boolean isAdFree() {
		return PlayBilling.isPurchased(REMOVE_ADS);
	}
}
