/*
 * A horizontal LinearLayout holding one TextView, which bindAd fills with the ad's advertiser
 * name; nothing else of the ad is shown.
 */
package sketch.core.util;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.NativeAd;

/** Shows a loaded native ad as a one-line banner. */
public class AdBannerView extends LinearLayout {
	private final TextView title;

	public AdBannerView(Activity activity) {
		super(activity);
		title = new TextView(activity);
		addView(title);
	}

	public void bindAd(NativeAd nativeAd) {
		title.setText(nativeAd.getAdvertiserName());
	}
}
