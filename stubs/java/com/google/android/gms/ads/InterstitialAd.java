package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

// Stand-in for Google Mobile Ads' InterstitialAd. No ad network is reachable here: every load ends in
// onAdFailedToLoad (no fill) on the main thread; it is never loaded, so show does nothing.
public class InterstitialAd {
	private AdListener listener;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
			}
		});
	}

	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
