/*
 * Shows a native ad on a pager page, with a message in its place when loading fails. onCreateView
 * binds the title and message views and then calls reload(), which starts a new ad load with this
 * fragment as the listener. The two callbacks switch which view is visible. Each callback returns
 * early while the views are unbound.
 */
package com.lanvalio.sketch.shared;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.lanvalio.sketch.R;
import com.lanvalio.sketch.lib.base.BaseFragment;

/** The home pager's ad page: a native ad, or the page's own message when none loads. */
public class SharedPagerAdFbFragment extends BaseFragment implements AdListener {
	/**
	 * The ad of the latest reload. onAdLoaded compares against it so that a callback from an
	 * earlier load is ignored.
	 */
	private NativeAd nativeAd;
	private TextView adTitle;
	private View messageView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.shared_pager_ad, container, false);
		adTitle = (TextView) view.findViewById(R.id.tv_ad_title);
		messageView = view.findViewById(R.id.tv_pager_message);
		reload();
		return view;
	}

	public void reload() {
		// Before onCreateView the views are null, so an early call is a no-op; onCreateView itself
		// calls reload once the views exist.
		if (adTitle == null) return;
		nativeAd = new NativeAd(context, "shared_list_pager");
		nativeAd.setAdListener(this);
		nativeAd.loadAd();
	}

	@Override
	public void onAdLoaded(Ad ad) {
		if (ad != nativeAd || adTitle == null) return;
		adTitle.setText(nativeAd.getAdvertiserName());
		adTitle.setVisibility(View.VISIBLE);
		// The message is hidden only after the advertiser name is set, so the title and the
		// message never show together.
		messageView.setVisibility(View.GONE);
	}

	@Override
	public void onError(Ad ad, AdError error) {
		if (adTitle == null) return;
		adTitle.setVisibility(View.GONE);
		messageView.setVisibility(View.VISIBLE);
	}
}
