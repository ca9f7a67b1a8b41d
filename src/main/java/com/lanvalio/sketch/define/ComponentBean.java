package com.lanvalio.sketch.define;

import android.content.Context;

import com.lanvalio.sketch.R;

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
	public transient boolean isCollapsed;

	public ComponentBean(int type, String componentId) {
		this.type = type;
		this.componentId = componentId;
	}

	/** Back to the state of a freshly loaded bean: folded. */
	public void initValue() {
		isCollapsed = true;
	}

	/** The Android class the component stands for. */
	public String getClassInfo() {
		return new String[] {"Module", "Intent", "SharedPreferences", "Calendar", "Vibrator"}[type >= 1 && type <= 4 ? type : 0];
	}

	public static String getComponentName(Context context, int type) {
		int[] names = {R.string.component_module, R.string.component_intent, R.string.component_file, R.string.component_calendar, R.string.component_vibrator};
		return context.getString(names[type >= 1 && type <= 4 ? type : 0]);
	}

	public static int getIconResource(int type) {
		int[] icons = {R.drawable.widget_module, R.drawable.widget_intent, R.drawable.widget_file, R.drawable.widget_calendar, R.drawable.widget_vibrator};
		return icons[type >= 1 && type <= 4 ? type : 0];
	}
}
