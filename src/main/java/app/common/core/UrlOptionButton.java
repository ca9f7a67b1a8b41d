package app.common.core;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

/** One option of an exported-APK link, an icon over its name: optionType 0 extends, 1 deletes. */
public class UrlOptionButton extends TextView {
	public int optionType;

	public UrlOptionButton(Context context, int optionType, int icon, String name) {
		super(context);
		this.optionType = optionType;
		setText(name);
		setGravity(Gravity.CENTER);
		setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
	}
}
