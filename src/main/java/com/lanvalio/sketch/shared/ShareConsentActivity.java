/*
 * Asks the user to accept the sharing terms and returns the answer as the activity result.
 */
package com.lanvalio.sketch.shared;

import android.os.Bundle;
import android.view.View;

import com.lanvalio.sketch.R;
import com.lanvalio.sketch.lib.base.BaseAppCompatActivity;

/** The terms of sharing: agreeing returns RESULT_OK, declining RESULT_CANCELED. */
public class ShareConsentActivity extends BaseAppCompatActivity implements View.OnClickListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_consent);
		findViewById(R.id.btn_agree).setOnClickListener(this);
		findViewById(R.id.btn_disagree).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only the agree and disagree buttons have this listener, so any click other than agree
		// counts as declining.
		setResult(v.getId() == R.id.btn_agree ? RESULT_OK : RESULT_CANCELED);
		finish();
	}
}
