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
import android.view.WindowManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import app.core.util.ContextAsyncTask;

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
	/** The progress of a build, made by setProgressTask: the user may cancel it, and the task hears it through setCancelListener. */
	protected LoadingDialog loadingDialog;
	private final ArrayList<AsyncTask> tasks = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		mTracker = new Tracker();
		purchaseManager = new PurchaseManager(this);
		BaseSession.initialize(this);
	}

	public static class LoadingDialog extends ProgressDialog {
		private boolean canceled;

		public LoadingDialog(Context context) {
			super(context);
		}

		public void setCanceled(boolean canceled) {
			this.canceled = canceled;
		}

		public boolean isCanceled() {
			return canceled;
		}
	}

	/** What a screen that sends the user's login and session needs: a logged-in user. */
	protected boolean checkRequirements() {
		return BaseSession.existSession();
	}

	/** The build ends with the screen, and keeps the screen on while it runs. */
	public void setProgressTask(ContextAsyncTask task) {
		addTask(task);
		if (loadingDialog == null) loadingDialog = new LoadingDialog(this);
		task.progressDialog = loadingDialog;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	public void setCancelListener(DialogInterface.OnCancelListener listener) {
		loadingDialog.setOnCancelListener(listener);
	}

	public void showProgressMessage(String message) {
		loadingDialog.setMessage(message);
		if (!loadingDialog.isShowing()) loadingDialog.show();
	}

	public void resetProgressUi() {
		if (loadingDialog.isShowing()) loadingDialog.dismiss();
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
