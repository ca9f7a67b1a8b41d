package app.core.util;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.api.client.http.FileContent;
import com.google.api.services.androidpublisher.AndroidPublisher;
import com.lanvalio.sketch.R;
import com.lanvalio.sketch.publish.PublishActivity;

import java.io.File;

/**
 * Step 5: the APK of this release, built here and signed with the key that the app server keeps for the package,
 * or a signed APK file the user picks (705); submit uploads it to the edit.
 */
public class ApkUploadStepLayout extends PublishStepLayout {
	public boolean apkUploaded;
	private String apkPath;
	private final RadioGroup apkChoice;
	private final TextView apkPathText;

	public ApkUploadStepLayout(PublishActivity activity, String apkPath, int checkedId, boolean apkUploaded, String packageName, String iconUrl,
			String editId, AndroidPublisher.Edits edits) {
		super(activity, R.layout.publish_upload_apk, packageName, editId, edits);
		this.apkUploaded = apkUploaded;
		apkChoice = findViewById(R.id.rg_apk);
		apkChoice.check(checkedId != -1 ? checkedId : R.id.rb_build_release);
		apkPathText = findViewById(R.id.tv_apk_path);
		setApkPath(apkPath);
		if (iconUrl != null) Glide.with(activity).load(iconUrl).into((ImageView) findViewById(R.id.img_icon));
	}

	public int getCheckedBtnId() {
		return apkChoice.getCheckedRadioButtonId();
	}

	public void setApkPath(String path) {
		apkPath = path;
		apkPathText.setText(path);
	}

	/** The release build is signed: it goes up at once. */
	public void onReleaseApkReady(String path) {
		setApkPath(path);
		submit();
	}

	/** Google Play holds the app with another key than the server's: only an APK signed with that key can go up. */
	public void handleCertificateMismatch() {
		setApkPath(null);
		apkChoice.check(R.id.rb_choose_apk);
		apkPathText.setText(StringResolver.getInstance().getString(activity, R.string.publish_message_different_certificate));
	}

	public void submit() {
		if (apkUploaded) {
			activity.goNextStep();
		} else if (apkPath != null && new File(apkPath).isFile()) {
			final File apk = new File(apkPath);
			runPlayCall(() -> {
				AndroidPublisher.Edits.Apks.Upload upload = edits.apks().upload(packageName, editId, new FileContent("application/vnd.android.package-archive", apk));
				upload.getMediaHttpUploader().setDirectUploadEnabled(true);
				return upload.execute();
			}, result -> {
				apkUploaded = true;
				activity.goNextStep();
			});
		} else if (getCheckedBtnId() == R.id.rb_build_release) {
			activity.startReleaseBuildTask();
		} else {
			activity.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("application/vnd.android.package-archive"), 705);
		}
	}
}
