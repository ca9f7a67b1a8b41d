/*
 * Answers three purchase questions by asking BillingService whether one fixed product id is
 * bought: premium, subscription and ad removal each check their own id, and no answer is cached.
 */
package com.lanvalio.sketch.bill;

import android.content.Context;

import com.android.vending.billing.BillingService;

/** What the user has bought, as the billing service answers it. */
public class PurchaseManager {
	public static final String SKU_PREMIUM = "premium";
	public static final String SUBSCRIPTION = "sketch_subscription";
	public static final String REMOVE_ADS = "sketch_remove_ads";

	/**
	 * The context is not kept, so an instance holds no state and may be created freely.
	 */
	public PurchaseManager(Context context) {
	}

	public boolean isPremium() {
		return BillingService.isPurchased(SKU_PREMIUM);
	}

	public boolean hasPurchase() {
		return BillingService.isPurchased(SUBSCRIPTION);
	}

	public boolean isAdFree() {
		return BillingService.isPurchased(REMOVE_ADS);
	}
}
