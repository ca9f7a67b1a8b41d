/*
 * Step view asking whether this release uploads a new APK. confirm stores the answer in uploadApk
 * for the wizard, then either starts the build or moves straight on.
 */
package com.lanvalio.sketch.publish.publishsteps;

import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.lanvalio.sketch.R;
import com.lanvalio.sketch.publish.PublishActivity;

/** Step 1: whether this release uploads a new APK; uploading first checks that the project builds. */
public class PublishCheckUploadApk extends LinearLayout {
	public boolean uploadApk;
	private final PublishActivity activity;
	private final RadioGroup choice;

	public PublishCheckUploadApk(PublishActivity activity, int checkedId) {
		super(activity);
		setOrientation(VERTICAL);
		this.activity = activity;
		LayoutInflater.from(activity).inflate(R.layout.publish_check_upload_apk, this, true);
		choice = findViewById(R.id.rg_upload_apk);
		// -1 means no earlier choice was passed in, so the step defaults to uploading; otherwise
		// the earlier radio button is checked again.
		choice.check(checkedId != -1 ? checkedId : R.id.rb_upload_yes);
	}

	public int getCheckedUploadApkRadioBtnId() {
		return choice.getCheckedRadioButtonId();
	}

	public void confirm() {
		// uploadApk is public so the wizard can read the choice after confirm.
		uploadApk = getCheckedUploadApkRadioBtnId() == R.id.rb_upload_yes;
		if (uploadApk) {
			// Uploading goes through the wizard's build task; declining skips the build and
			// advances at once.
			activity.startBuildTask();
		} else {
			activity.goNextStep();
		}
	}
}
