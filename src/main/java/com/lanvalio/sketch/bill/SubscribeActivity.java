/*
 * Shows the subscription offer and starts the purchase of PurchaseManager.SUBSCRIPTION when the
 * subscribe button is tapped; a purchase the billing service reports as done closes the screen
 * with RESULT_OK.
 */
package com.lanvalio.sketch.bill;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.android.vending.billing.BillingService;
import com.lanvalio.sketch.R;
import com.lanvalio.sketch.lib.base.BaseAppCompatActivity;

/** The subscription offer: RESULT_OK once the billing service reports the subscription bought. */
public class SubscribeActivity extends BaseAppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.subscribe);
		((Button) findViewById(R.id.btn_subscribe)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When purchase returns false the screen stays open and shows a toast, so the user
				// can tap again; no result is set on that path.
				if (BillingService.purchase(SubscribeActivity.this, PurchaseManager.SUBSCRIPTION)) {
					setResult(Activity.RESULT_OK);
					finish();
				} else {
					Toast.makeText(context, R.string.subscribe_message_not_purchased, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}
