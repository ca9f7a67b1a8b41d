package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

// Stand-in for Google Mobile Ads' native ad formats base. Nothing here loads ads, so none exists.
public abstract class NativeAd {
	public abstract static class Image {
		public abstract Drawable getDrawable();
	}
}
