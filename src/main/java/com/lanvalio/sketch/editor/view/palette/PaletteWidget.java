/*
 * Lists palette icons in a vertical LinearLayout inside a ScrollView. addLayout and addWidget
 * build each icon: an empty id makes it permanent, and a bean id lets setIconVisible show or hide
 * it. While scrolling is switched off, intercept and touch handling both return false, so touches
 * go to the icons.
 */
package com.lanvalio.sketch.editor.view.palette;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.lanvalio.sketch.R;

/**
 * The scrolling column of icons beside the pane; scrolling is held off while an icon is dragged.
 */
public class PaletteWidget extends ScrollView {
	public enum eLayoutType { LINEAR_HORIZONTAL, LINEAR_VERTICAL }

	public enum eWidgetType {
		/**
		 * These numbers are the ViewBean types that ItemView turns into widgets.
		 */
		BUTTON(3), TEXTVIEW(4), EDITTEXT(5), IMAGEVIEW(6), LISTVIEW(9), SPINNER(10), CHECKBOX(11);

		public final int type;

		eWidgetType(int type) {
			this.type = type;
		}
	}

	private final LinearLayout content;
	private boolean scrollEnabled = true;

	public PaletteWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		addView(content);
	}

	public View addLayout(eLayoutType layoutType, String data) {
		// data becomes the icon's bean id, and an empty one makes the icon permanent.
		IconBase icon = layoutType == eLayoutType.LINEAR_HORIZONTAL
				? new IconLinearHorizontal(getContext(), data, getContext().getString(R.string.design_palette_linear_h))
				: new IconLinearVertical(getContext(), data, getContext().getString(R.string.design_palette_linear_v));
		return addIcon(icon);
	}

	public View addWidget(eWidgetType widgetType, String id, String text, String name) {
		return addIcon(new IconBase(getContext(), widgetType.type, id, text, name));
	}

	private View addIcon(IconBase icon) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// A 4 pixel gap, not scaled by density.
		lp.bottomMargin = 4;
		content.addView(icon, lp);
		return icon;
	}

	public void setIconVisible(String beanId, int visibility) {
		for (int i = 0; i < content.getChildCount(); i++) {
			// The cast holds because addIcon is the only place that adds to content.
			IconBase icon = (IconBase) content.getChildAt(i);
			if (!icon.getPermanent() && icon.getBeanId().equals(beanId)) icon.setVisibility(visibility);
		}
	}

	public void setScrollEnabled(boolean enabled) {
		scrollEnabled = enabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// When off, the ScrollView never takes over the gesture, so a drag that began on an icon
		// stays with that icon.
		return scrollEnabled && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return scrollEnabled && super.onTouchEvent(ev);
	}
}
