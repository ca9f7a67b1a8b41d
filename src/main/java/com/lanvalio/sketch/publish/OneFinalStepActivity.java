/*
 * Tells the user to set up the project's package in the Play Console first, showing the package
 * name; OK just closes.
 */
package com.lanvalio.sketch.publish;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;
import android.widget.TextView;

import com.lanvalio.sketch.R;
import com.lanvalio.sketch.lib.utils.MapUtil;
import com.lanvalio.sketch.manager.ScManager;

/** Google Play does not know the project's package yet: what to do first in the Play Console. */
public class OneFinalStepActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publish_message);
		// The package name is read from the project map found by the sc_id extra.
		String packageName = MapUtil.getString(ScManager.getMySc(getIntent().getStringExtra("sc_id")), "my_sc_pkg_name");
		((TextView) findViewById(R.id.tv_title)).setText(R.string.publish_title_one_final_step);
		((TextView) findViewById(R.id.tv_message)).setText(getString(R.string.publish_message_one_final_step, packageName));
		Button ok = findViewById(R.id.btn_ok);
		ok.setText(R.string.common_word_ok);
		// No result is set, so the caller receives RESULT_CANCELED.
		ok.setOnClickListener(v -> finish());
	}
}
