/*
 * Plain data for one widget of a layout: its id and type, its parent's id, on/off flags kept as
 * ints, and nested layout, text and image settings, which a bean built by either constructor gets
 * as fresh instances.
 */
package com.lanvalio.sketch.define;

/**
 * One widget of a layout file. Fields are plain so that Gson keeps them in the working copies.
 */
public class ViewBean {
	public String id;
	public int type;
	public String parent;
	public int parentType = -1;
	public int enabled = 1;
	public int clickable = 1;
	public float alpha = 1.0f;
	public int checked;
	public int spinnerMode = 1;
	public int dividerHeight = 1;
	public int choiceMode;
	public LayoutBean layout = new LayoutBean();
	public TextBean text = new TextBean();
	public ImageBean image = new ImageBean();

	public ViewBean() {
	}

	/**
	 * Sets only id and type; every other field keeps its default.
	 */
	public ViewBean(String id, int type) {
		this.id = id;
		this.type = type;
	}

	/**
	 * Size, margins, padding, background, gravity, weights and orientation of one widget.
	 */
	public static class LayoutBean {
		public int width = -2;
		public int height = -2;
		public int marginLeft, marginTop, marginRight, marginBottom;
		public int paddingLeft, paddingTop, paddingRight, paddingBottom;
		public int backgroundColor = 0xFFFFFF;
		public int gravity;
		public int layoutGravity;
		public float weight;
		public float weightSum;
		public int orientation = -1;
	}
}
