package com.lanvalio.sketch.bill;

import android.content.Context;

import com.android.vending.billing.BillingService;
import com.android.vending.billing.PlayBilling;

/** The user's purchases, as the billing services report them. */
public class PurchaseManager {
	public static final String SUBSCRIPTION = "sketch_subscription";
	public static final String SKU_PREMIUM = "premium";

	public PurchaseManager() {
	}

	public PurchaseManager(Context context) {
	}

	public boolean hasPurchase() {
		return PlayBilling.isPurchased(SUBSCRIPTION);
	}

	public boolean isPremium() {
		return BillingService.isPurchased(SKU_PREMIUM);
	}
}
