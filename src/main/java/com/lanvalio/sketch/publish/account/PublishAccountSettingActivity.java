/*
 * Lets the user pick a service account JSON key through the system file picker, checks that it
 * parses as a Google credential, and saves it under the publish folder. A file that fails reading,
 * parsing or saving only shows a warning, and the screen stays open for another pick.
 */
package com.lanvalio.sketch.publish.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import app.core.util.ToastHelper;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.lanvalio.sketch.R;
import com.lanvalio.sketch.define.Defines;
import com.lanvalio.sketch.lib.utils.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/** Picks the service account's JSON key file and keeps it as <publish dir>/service_account.json, which the wizard reads. */
public class PublishAccountSettingActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publish_message);
		((TextView) findViewById(R.id.tv_title)).setText(R.string.publish_title_account_setting);
		((TextView) findViewById(R.id.tv_message)).setText(R.string.publish_message_account_setting);
		Button select = findViewById(R.id.btn_ok);
		select.setText(R.string.publish_word_select_json);
		// Request code 1 is what onActivityResult matches to accept the picked file.
		select.setOnClickListener(v -> startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("application/json"), 1));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, another request or a missing intent leaves the screen as it is.
		if (requestCode != 1 || resultCode != Activity.RESULT_OK || data == null) return;
		try (InputStream in = getContentResolver().openInputStream(data.getData())) {
			// The bytes are read once so the same data can be parsed here and then written to
			// disk.
			byte[] json = FileUtil.readAll(in);
			// The file must hold a service account's key, as the wizard's credential reads it.
			GoogleCredential.fromStream(new ByteArrayInputStream(json));
			// The parse above throws for a file that is not a valid key, so this save is reached
			// only after it succeeds; any earlier key is overwritten.
			File file = new File(Defines.getPublishDir(), "service_account.json");
			file.getParentFile().mkdirs();
			try (OutputStream out = new FileOutputStream(file)) {
				out.write(json);
			}
			ToastHelper.success(this, getString(R.string.publish_message_account_saved), Toast.LENGTH_SHORT).show();
			setResult(Activity.RESULT_OK);
			finish();
		} catch (Exception e) {
			ToastHelper.makeWarning(this, getString(R.string.publish_message_dialog_invalid_json), Toast.LENGTH_SHORT).show();
		}
	}
}
