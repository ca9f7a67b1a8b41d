package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

// Stand-in for Facebook Audience Network's NativeAd. No ad network is reachable here: every load ends
// in the listener's onError (NO_FILL) on the main thread, and no ad is ever shown.
public class NativeAd implements Ad {
	private AdListener listener;

	public NativeAd(Context context, String placementId) {
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) listener.onError(NativeAd.this, AdError.NO_FILL);
			}
		});
	}

	public String getAdvertiserName() {
		return null;
	}
}
