package com.facebook.ads;

import android.content.Context;
import android.view.View;

// Stand-in for Facebook Audience Network's AdChoicesView: the "about this ad" mark of a loaded ad (none loads here).
public class AdChoicesView extends View {
	public AdChoicesView(Context context, NativeAd nativeAd, boolean expandable) {
		super(context);
	}
}
