/*
 * Shows an error reply from Google Play with its title and message, and on OK returns RESULT_OK
 * with the reason extra when one came in.
 */
package com.lanvalio.sketch.publish;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;
import android.widget.TextView;

import com.lanvalio.sketch.R;

/** An error that Google Play answered: its title and message; OK returns RESULT_OK with its reason, which the wizard acts on. */
public class GooglePublishExceptionDialogActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publish_message);
		final Intent intent = getIntent();
		((TextView) findViewById(R.id.tv_title)).setText(intent.getStringExtra("title"));
		// With msg "Bad request" and code 400 the text reads "Bad request (400)"; code defaults to
		// 0, and without msg the raw full_json is shown instead.
		String message = intent.hasExtra("msg") ? intent.getStringExtra("msg") + " (" + intent.getIntExtra("code", 0) + ")" : intent.getStringExtra("full_json");
		((TextView) findViewById(R.id.tv_message)).setText(message);
		Button ok = findViewById(R.id.btn_ok);
		ok.setText(R.string.common_word_ok);
		ok.setOnClickListener(v -> {
			Intent result = new Intent();
			// The reason is copied only when present, so the result intent may carry none.
			if (intent.getStringExtra("reason") != null) result.putExtra("reason", intent.getStringExtra("reason"));
			setResult(Activity.RESULT_OK, result);
			finish();
		});
	}
}
