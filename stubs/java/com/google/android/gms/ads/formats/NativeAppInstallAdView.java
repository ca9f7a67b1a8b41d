package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

// Stand-in for Google Mobile Ads' app install ad view: holds the views of the ad's assets.
public class NativeAppInstallAdView extends FrameLayout {
	private View headlineView, iconView, starRatingView;

	public NativeAppInstallAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public View getHeadlineView() {
		return headlineView;
	}

	public void setHeadlineView(View view) {
		headlineView = view;
	}

	public View getIconView() {
		return iconView;
	}

	public void setIconView(View view) {
		iconView = view;
	}

	public View getStarRatingView() {
		return starRatingView;
	}

	public void setStarRatingView(View view) {
		starRatingView = view;
	}

	/**
	 * Empty in this stub, unlike Google Mobile Ads, which ties the ad to this view.
	 */
	public void setNativeAd(NativeAd ad) {
	}
}
