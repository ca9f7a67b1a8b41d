/*
 * Draws a placed view in the designer from its ViewBean. The constructor picks a platform widget
 * from the bean type, and update copies the bean's layout, text and image onto this view and that
 * widget. An item with no widget stays an empty LinearLayout for child items. Touches on widget
 * items never reach the widget, and a selected item gets a blue outline over its content.
 */
package com.lanvalio.sketch.editor.view.item;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanvalio.sketch.define.ProjectResourceBean;
import com.lanvalio.sketch.define.ViewBean;
import com.lanvalio.sketch.lib.utils.LayoutUtil;
import com.lanvalio.sketch.manager.ResourceManager;

/**
 * A placed item: type 0 is itself the LinearLayout holding child items; any other type wraps its
 * platform widget and takes the widget's touches.
 */
public class ItemView extends LinearLayout implements IEditorItem {
	private final ViewBean bean;
	/**
	 * A 2dp blue outline, drawn only while the item is selected.
	 */
	private final Paint paint = new Paint();
	private boolean selected;
	/**
	 * Null for type 0 and any type missing from the switch, which makes the item a container.
	 */
	public View widget;

	public ItemView(Context context, ViewBean bean) {
		super(context);
		this.bean = bean;
		setWillNotDraw(false);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(LayoutUtil.getDip(context, 2));
		paint.setColor(0xFF2196F3);
		switch (bean.type) {
			case 3: widget = new Button(context); break;
			case 4: widget = new TextView(context); break;
			case 5: widget = new EditText(context); break;
			case 6: widget = new ImageView(context); break;
			case 9: widget = new ListView(context); break;
			case 10: widget = new Spinner(context); break;
			case 11: widget = new CheckBox(context); break;
		}
		if (widget != null) {
			// Not focusable, so an EditText, for one, does not take focus in the designer.
			widget.setFocusable(false);
			addView(widget, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		// At least 32dp square, so an empty container still shows and can be touched.
		int min = (int) LayoutUtil.getDip(context, 32);
		setMinimumWidth(min);
		setMinimumHeight(min);
	}

	public ViewBean getBean() {
		return bean;
	}

	public void setSelection(boolean selected) {
		this.selected = selected;
		invalidate();
	}

	/**
	 * Shows the bean's size, margins, paddings, background, orientation, text and image.
	 */
	public void update(ResourceManager resourceManager) {
		float dip = LayoutUtil.getDip(getContext(), 1);
		ViewBean.LayoutBean l = bean.layout;
		// Negative sizes pass through as LayoutParams constants such as -1. Positive ones are dp
		// values, so width 100 at density 2 becomes 200 pixels.
		LayoutParams lp = new LayoutParams(l.width < 0 ? l.width : (int) (l.width * dip), l.height < 0 ? l.height : (int) (l.height * dip));
		lp.setMargins((int) (l.marginLeft * dip), (int) (l.marginTop * dip), (int) (l.marginRight * dip), (int) (l.marginBottom * dip));
		lp.weight = l.weight;
		lp.gravity = l.layoutGravity;
		setLayoutParams(lp);
		setPadding((int) (l.paddingLeft * dip), (int) (l.paddingTop * dip), (int) (l.paddingRight * dip), (int) (l.paddingBottom * dip));
		setBackgroundColor(l.backgroundColor == 0xFFFFFF ? 0 : l.backgroundColor);
		if (widget == null) {
			// Orientation 0 is horizontal, any other value vertical.
			setOrientation(l.orientation == 0 ? HORIZONTAL : VERTICAL);
			setGravity(l.gravity);
		} else if (widget instanceof TextView) {
			TextView tv = (TextView) widget;
			tv.setText(bean.text.text);
			tv.setTextSize(bean.text.textSize);
			tv.setTextColor(bean.text.textColor);
			tv.setHint(bean.text.hint);
			tv.setGravity(l.gravity);
		} else if (widget instanceof ImageView) {
			String name = bean.image.resName;
			ImageView img = (ImageView) widget;
			// The default image, built-in resources and any case without a resource manager are
			// looked up as drawables of this app by name, and getIdentifier gives 0 for an unknown
			// name. Project images are decoded from their file path.
			if (name.equals(ResourceManager.DEFAULT_IMAGE_NAME) || resourceManager == null
					|| resourceManager.getImageTypeFromName(name) == ProjectResourceBean.PROJECT_RES_TYPE_RESOURCE)
				img.setImageResource(getResources().getIdentifier(name, "drawable", getContext().getPackageName()));
			else img.setImageBitmap(BitmapFactory.decodeFile(resourceManager.getImagePathFromName(name)));
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// True for widget items sends every touch to this view, so the widget never reacts;
		// containers return false and let touches reach their child items.
		return widget != null;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Drawn after the children so the outline stays on top.
		super.dispatchDraw(canvas);
		if (selected) canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
	}
}
