/*
 * Palette icon for a vertical LinearLayout: its bean is type 0 with orientation 1 and height -1,
 * so it fills its parent's height.
 */
package com.lanvalio.sketch.editor.view.palette;

import android.content.Context;

import com.lanvalio.sketch.define.ViewBean;

public class IconLinearVertical extends IconBase {
	public IconLinearVertical(Context context, String id, String name) {
		super(context, 0, id, "", name);
	}

	@Override
	public ViewBean getBean() {
		ViewBean bean = super.getBean();
		bean.layout.orientation = 1;
		bean.layout.height = -1;
		return bean;
	}
}
