package com.google.android.gms.ads;

// Stand-in for Google Mobile Ads' AdListener: the callbacks of an ad's life, all empty by default.
public abstract class AdListener {
	public void onAdClosed() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdLeftApplication() {
	}

	public void onAdLoaded() {
	}
}
