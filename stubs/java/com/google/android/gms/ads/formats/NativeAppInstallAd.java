package com.google.android.gms.ads.formats;

// Stand-in for Google Mobile Ads' app install native ad: its icon, headline and star rating.
public abstract class NativeAppInstallAd extends NativeAd {
	public abstract NativeAd.Image getIcon();

	public abstract CharSequence getHeadline();

	public abstract Double getStarRating();
}
