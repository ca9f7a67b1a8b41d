package com.lanvalio.sketch.define;

/**
 * Types: 1 intent, 2 file (SharedPreferences; param1 is the file name), 3 calendar, 4 vibrator.
 */
public class ComponentBean {
	public static final int COMPONENT_TYPE_INTENT = 1;
	public static final int COMPONENT_TYPE_FILE = 2;
	public static final int COMPONENT_TYPE_CALENDAR = 3;
	public static final int COMPONENT_TYPE_VIBRATOR = 4;

	public String componentId;
	public int type;
	public String param1 = "";

	public ComponentBean(int type, String componentId) {
		this.type = type;
		this.componentId = componentId;
	}
}
