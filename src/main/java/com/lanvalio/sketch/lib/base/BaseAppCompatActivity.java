package com.lanvalio.sketch.lib.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

/**
 * Base of the screens: the analytics tracker, a progress dialog, and the tasks that end with the screen.
 */
public class BaseAppCompatActivity extends AppCompatActivity {
	protected Context context;
	protected Tracker mTracker;
	private ProgressDialog progressDialog;
	private final ArrayList<AsyncTask> tasks = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		mTracker = new Tracker();
		BaseSession.initialize(this);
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

	@Override
	protected void onDestroy() {
		for (AsyncTask task : tasks) task.cancel(true);
		dismissProgress();
		super.onDestroy();
	}
}
