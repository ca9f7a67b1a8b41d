/*
 * A spinner row built from a single padded TextView whose colour marks the chosen row: blue when
 * selected and dark grey otherwise, set anew on each setSpnName call.
 */
package com.lanvalio.sketch.ctrls;

import android.content.Context;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvalio.sketch.lib.utils.LayoutUtil;

/**
 * One row of a spinner: its name, highlighted when it is the chosen row.
 */
public class CommonSpinnerItem extends LinearLayout {
	private final TextView tvName;

	public CommonSpinnerItem(Context context) {
		super(context);
		tvName = new TextView(context);
		// 8 dp converted to pixels and truncated to an int, then used on all four sides.
		int padding = (int) LayoutUtil.getDip(context, 8);
		tvName.setPadding(padding, padding, padding, padding);
		addView(tvName);
	}

	public void setTextSize(int dimenRes) {
		// getDimension already returns pixels, so the size is set in COMPLEX_UNIT_PX to keep it
		// from being scaled a second time.
		tvName.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(dimenRes));
	}

	public void setSpnName(String name, boolean selected) {
		tvName.setText(name);
		tvName.setTextColor(selected ? 0xFF008DCD : 0xFF333333);
	}
}
