package com.lanvalio.sketch.lib.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A section header: its title with a line through the middle of the rest of the row. */
public class MiddleLineHeader extends LinearLayout {
	public TextView headerTitle;

	public MiddleLineHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER_VERTICAL);
		headerTitle = new TextView(context);
		headerTitle.setPadding(0, 0, 16, 0);
		addView(headerTitle);
		View line = new View(context);
		line.setBackgroundColor(Color.LTGRAY);
		addView(line, new LayoutParams(0, 2, 1));
	}
}
