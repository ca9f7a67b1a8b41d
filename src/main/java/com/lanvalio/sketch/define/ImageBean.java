/*
 * Display settings of one image: its resource name, how it is scaled and a rotation value, which
 * default to an empty name, CENTER and 0.
 */
package com.lanvalio.sketch.define;

public class ImageBean {
	/**
	 * Each constant spells the name of an ImageView.ScaleType value.
	 */
	public static final String SCALE_TYPE_CENTER = "CENTER";
	public static final String SCALE_TYPE_FIT_XY = "FIT_XY";
	public static final String SCALE_TYPE_FIT_START = "FIT_START";
	public static final String SCALE_TYPE_FIT_END = "FIT_END";
	public static final String SCALE_TYPE_FIT_CENTER = "FIT_CENTER";
	public static final String SCALE_TYPE_CENTER_CROP = "CENTER_CROP";
	public static final String SCALE_TYPE_CENTER_INSIDE = "CENTER_INSIDE";

	public String resName = "";
	public String scaleType = SCALE_TYPE_CENTER;
	public int rotate;
}
