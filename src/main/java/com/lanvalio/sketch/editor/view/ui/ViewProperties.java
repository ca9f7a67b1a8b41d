package com.lanvalio.sketch.editor.view.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvalio.sketch.R;

/**
 * The bar under the pane naming the selected item, with its edit and close buttons.
 */
public class ViewProperties extends LinearLayout {
	public ViewProperties(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void showId(String id) {
		((TextView) findViewById(R.id.tv_properties_id)).setText(id);
	}
}
