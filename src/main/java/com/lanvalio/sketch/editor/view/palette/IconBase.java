package com.lanvalio.sketch.editor.view.palette;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.lanvalio.sketch.define.ViewBean;
import com.lanvalio.sketch.lib.utils.LayoutUtil;

/**
 * A palette entry. Without an id it is permanent: every drop takes a new bean with a new id; with
 * an id it stands for that one view and hides while the view is placed.
 */
public class IconBase extends TextView {
	private final int type;
	private final String id;
	private final String text;

	public IconBase(Context context, int type, String id, String text, String name) {
		super(context);
		this.type = type;
		this.id = id == null ? "" : id;
		this.text = text == null ? "" : text;
		setText(name);
		setGravity(Gravity.CENTER);
		setMinHeight((int) LayoutUtil.getDip(context, 40));
		setBackgroundColor(0xFFE0E0E0);
	}

	public String getBeanId() {
		return id;
	}

	public boolean getPermanent() {
		return id.length() == 0;
	}

	public ViewBean getBean() {
		ViewBean bean = new ViewBean(id, type);
		bean.text.text = text;
		return bean;
	}
}
