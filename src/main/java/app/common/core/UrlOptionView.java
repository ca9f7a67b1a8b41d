/*
 * Lays out two UrlOptionButtons in one row, extend (optionType 0) then delete (optionType 1), with
 * labels from StringResolver. One listener given to setButtonOnClickListener serves both buttons
 * and can tell them apart by the tapped view's optionType.
 */
package app.common.core;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.lanvalio.sketch.R;

import app.core.util.StringResolver;

/** The options of an exported-APK link: extend and delete; the listener gets the button tapped. */
public class UrlOptionView extends LinearLayout {
	private final UrlOptionButton[] buttons;

	public UrlOptionView(Context context) {
		super(context);
		StringResolver strings = StringResolver.getInstance();
		buttons = new UrlOptionButton[]{
				new UrlOptionButton(context, 0, R.drawable.ic_renew_48dp, strings.getString(context, R.string.manage_export_url_word_extend)),
				new UrlOptionButton(context, 1, R.drawable.delete_96, strings.getString(context, R.string.common_word_delete))};
		for (UrlOptionButton button : buttons) {
			// Width 0 with weight 1 gives each button an equal share of the row.
			addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
	}

	/**
	 * Both buttons get the same listener, which can cast the view it receives to UrlOptionButton
	 * to read optionType.
	 */
	public void setButtonOnClickListener(View.OnClickListener listener) {
		for (UrlOptionButton button : buttons) {
			button.setOnClickListener(listener);
		}
	}
}
