/*
 * Shows the finished release's track, version code and publish date, plus a line about the APK
 * when one was uploaded; OK returns RESULT_OK.
 */
package com.lanvalio.sketch.publish.publishsteps;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;
import android.widget.TextView;

import com.lanvalio.sketch.R;

/** The release is committed: its track, version code and date; OK returns RESULT_OK to the wizard. */
public class PublishCompleteActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publish_message);
		Intent intent = getIntent();
		((TextView) findViewById(R.id.tv_title)).setText(R.string.publish_title_complete);
		// All three values are string extras; a missing one comes back null and is formatted as
		// such.
		String message = getString(R.string.publish_message_complete, intent.getStringExtra("track"), intent.getStringExtra("version_code"), intent.getStringExtra("published_dt"));
		// isApkUploaded defaults to false, so the APK line appears only when the caller sets it.
		if (intent.getBooleanExtra("isApkUploaded", false)) message += "\n" + getString(R.string.publish_message_complete_apk);
		((TextView) findViewById(R.id.tv_message)).setText(message);
		Button ok = findViewById(R.id.btn_ok);
		ok.setText(R.string.common_word_ok);
		ok.setOnClickListener(v -> {
			setResult(Activity.RESULT_OK);
			finish();
		});
	}
}
