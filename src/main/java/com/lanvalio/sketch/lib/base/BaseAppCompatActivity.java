package com.lanvalio.sketch.lib.base;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.analytics.Tracker;
import com.lanvalio.sketch.R;
import com.lanvalio.sketch.bill.PurchaseManager;

import java.util.ArrayList;

/**
 * Base of the screens: the analytics tracker, a progress dialog, and the tasks that end with the screen.
 */
public class BaseAppCompatActivity extends AppCompatActivity {
	protected Context context;
	protected Tracker mTracker;
	protected PurchaseManager purchaseManager;
	private ProgressDialog progressDialog;
	private final ArrayList<AsyncTask> tasks = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		mTracker = new Tracker();
		purchaseManager = new PurchaseManager(this);
		BaseSession.initialize(this);
	}

	protected boolean hasPermissions() {
		return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	public void addTask(AsyncTask task) {
		tasks.add(task);
	}

	public void showProgress() {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(false);
		}
		if (!progressDialog.isShowing()) progressDialog.show();
	}

	public void dismissProgress() {
		if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
	}

	/**
	 * Carries the extras of a child screen's result on in this screen's intent, which it returns as its own result.
	 */
	public void forwardIntent(Intent data) {
		if (data != null && data != getIntent()) getIntent().putExtras(data);
	}

	/**
	 * Tells why a permission is needed and offers the app's settings, where it can be granted.
	 */
	public void showPopupExplanation(int stringRes) {
		new AlertDialog.Builder(this).setMessage(stringRes).setNegativeButton(R.string.btn_cancel, null)
				.setPositiveButton(R.string.common_settings, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName())));
					}
				}).show();
	}

	@Override
	protected void onDestroy() {
		for (AsyncTask task : tasks) task.cancel(true);
		dismissProgress();
		super.onDestroy();
	}
}
