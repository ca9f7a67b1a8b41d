package com.facebook.ads;

// Stand-in for Facebook Audience Network's AdListener: told when an ad loads or fails.
public interface AdListener {
	void onError(Ad ad, AdError adError);

	void onAdLoaded(Ad ad);
}
