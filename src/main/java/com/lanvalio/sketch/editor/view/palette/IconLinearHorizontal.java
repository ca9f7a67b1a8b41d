/*
 * Palette icon for a horizontal LinearLayout: its bean is type 0 with orientation 0 and width -1,
 * so it fills its parent's width.
 */
package com.lanvalio.sketch.editor.view.palette;

import android.content.Context;

import com.lanvalio.sketch.define.ViewBean;

public class IconLinearHorizontal extends IconBase {
	public IconLinearHorizontal(Context context, String id, String name) {
		super(context, 0, id, "", name);
	}

	@Override
	public ViewBean getBean() {
		ViewBean bean = super.getBean();
		bean.layout.orientation = 0;
		bean.layout.width = -1;
		return bean;
	}
}
