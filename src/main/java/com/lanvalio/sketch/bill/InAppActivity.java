package com.lanvalio.sketch.bill;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.android.vending.billing.BillingService;
import com.lanvalio.sketch.R;
import com.lanvalio.sketch.lib.base.BaseAppCompatActivity;

/**
 * The purchase screen: buys the premium account through the billing service. A completed purchase
 * returns RESULT_OK with the String extra "reward" = "one_time"; cancel returns RESULT_CANCELED.
 */
public class InAppActivity extends BaseAppCompatActivity implements View.OnClickListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.in_app);
		findViewById(R.id.btn_buy).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_cancel) {
			setResult(RESULT_CANCELED);
			finish();
		} else if (BillingService.purchase(this, PurchaseManager.SKU_PREMIUM)) {
			setResult(RESULT_OK, getIntent().putExtra("reward", "one_time"));
			finish();
		} else {
			Toast.makeText(this, R.string.inapp_message_not_purchased, Toast.LENGTH_SHORT).show();
		}
	}
}
