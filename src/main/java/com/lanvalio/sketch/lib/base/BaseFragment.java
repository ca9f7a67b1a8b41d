package com.lanvalio.sketch.lib.base;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;

import com.google.android.gms.analytics.Tracker;
import com.lanvalio.sketch.bill.PurchaseManager;

/**
 * Base of the tabs and panes: context and tracker of the host, progress and tasks through it.
 */
public class BaseFragment extends Fragment {
	protected Context context;
	protected Activity activity;
	protected Tracker mTracker;
	protected PurchaseManager purchaseManager = new PurchaseManager();
	protected final InitState initState = new InitState();

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;
		this.activity = getActivity();
		mTracker = activity instanceof BaseAppCompatActivity ? ((BaseAppCompatActivity) activity).mTracker : new Tracker();
		BaseSession.initialize(context);
		initState.ready = true;
	}

	/** Ready once the fragment has its host, tracker and session. */
	public static class InitState {
		boolean ready;

		public boolean isReady() {
			return ready;
		}
	}

	public void addTask(AsyncTask task) {
		if (activity instanceof BaseAppCompatActivity) ((BaseAppCompatActivity) activity).addTask(task);
	}

	public void showProgress() {
		if (activity instanceof BaseAppCompatActivity) ((BaseAppCompatActivity) activity).showProgress();
	}

	public void dismissProgress() {
		if (activity instanceof BaseAppCompatActivity) ((BaseAppCompatActivity) activity).dismissProgress();
	}
}
