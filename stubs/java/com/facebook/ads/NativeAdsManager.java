package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

// Stand-in for Facebook Audience Network's NativeAdsManager. No ad network is reachable here: every load
// ends in the listener's onAdError (NO_FILL) on the main thread; it never holds an ad.
public class NativeAdsManager {
	public interface Listener {
		void onAdsLoaded();

		void onAdError(AdError error);
	}

	private Listener listener;

	public NativeAdsManager(Context context, String placementId, int count) {
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public void loadAds() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) listener.onAdError(AdError.NO_FILL);
			}
		});
	}

	public void loadAds(NativeAd.MediaCacheFlag flag) {
		loadAds();
	}

	public void disableAutoRefresh() {
	}

	public boolean isLoaded() {
		return false;
	}

	public NativeAd nextNativeAd() {
		return null;
	}

	public int getUniqueNativeAdCount() {
		return 0;
	}
}
