/*
 * Shows a bitmap copy of a dragged view that follows the finger. makeDummy must come first: it
 * copies the view and records its screen position, which moveDummy then offsets by the finger's
 * travel. setAllow marks whether a drop is allowed and dims the copy when it is not.
 */
package com.lanvalio.sketch.editor.view.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * The picture of the dragged view that follows the finger; dimmed where a drop is not allowed.
 */
public class ViewDummy extends ImageView {
	private final int[] origin = new int[2];
	private boolean allow;

	public ViewDummy(Context context, AttributeSet attrs) {
		super(context, attrs);
		setVisibility(GONE);
	}

	public void makeDummy(View view) {
		// At least 1 pixel each way, because Bitmap.createBitmap rejects a zero size from a view
		// that has not been laid out.
		int width = Math.max(1, view.getWidth());
		int height = Math.max(1, view.getHeight());
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		setImageBitmap(bitmap);
		setLayoutParams(new RelativeLayout.LayoutParams(width, height));
		view.getLocationOnScreen(origin);
		setVisibility(VISIBLE);
	}

	public void moveDummy(View view, float x, float y, float initX, float initY) {
		int[] parent = new int[2];
		((View) getParent()).getLocationOnScreen(parent);
		// Screen start plus finger travel, minus the parent's screen position: origin (100, 200),
		// finger moved from (150, 250) to (170, 300) and parent at (0, 50) put the copy at (120,
		// 200).
		setX(origin[0] + x - initX - parent[0]);
		setY(origin[1] + y - initY - parent[1]);
	}

	public void getDummyPosition(int[] pos) {
		getLocationOnScreen(pos);
	}

	public void setAllow(boolean allow) {
		this.allow = allow;
		setAlpha(allow ? 1.0f : 0.5f);
	}

	public boolean getAllow() {
		return allow;
	}

	public void setDummyVisibility(int visibility) {
		setVisibility(visibility);
	}
}
