package com.lanvalio.sketch.bill;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.BillingService;
import com.lanvalio.sketch.R;
import com.lanvalio.sketch.lib.base.BaseAppCompatActivity;
import com.lanvalio.sketch.lib.utils.MapUtil;
import com.lanvalio.sketch.promotions.PromotionDetailActivity;

import java.util.HashMap;

/**
 * The purchase screen: buys the premium account through the billing service. A completed purchase
 * returns RESULT_OK with the String extra "reward" = "one_time"; cancel returns RESULT_CANCELED.
 * A coupon won in a promotion (extra "reward", its map) shows its discount on the offer and is
 * returned as "reward" with the completed purchase instead.
 */
public class InAppActivity extends BaseAppCompatActivity implements View.OnClickListener {
	private HashMap<String, Object> coupon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.in_app);
		findViewById(R.id.btn_buy).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		coupon = (HashMap<String, Object>) getIntent().getSerializableExtra("reward");
		if (coupon != null) {
			TextView discount = (TextView) findViewById(R.id.tv_discount);
			String label = PromotionDetailActivity.getDiscountLabel(MapUtil.getInt(coupon, "reward_type"));
			discount.setText(getString(R.string.promotion_description_reward_discount_coupon, label));
			discount.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_cancel) {
			setResult(RESULT_CANCELED);
			finish();
		} else if (BillingService.purchase(this, PurchaseManager.SKU_PREMIUM)) {
			setResult(RESULT_OK, coupon != null ? getIntent() : getIntent().putExtra("reward", "one_time"));
			finish();
		} else {
			Toast.makeText(this, R.string.inapp_message_not_purchased, Toast.LENGTH_SHORT).show();
		}
	}
}
