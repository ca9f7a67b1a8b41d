package com.facebook.ads;

// Stand-in for Facebook Audience Network's AdError: why an ad did not load.
public class AdError {
	public static final AdError NO_FILL = new AdError();
}
