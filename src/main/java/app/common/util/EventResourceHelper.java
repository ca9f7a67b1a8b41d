package app.common.util;

import com.lanvalio.sketch.R;

/** Events a component's class offers, and the icon of an event. */
public class EventResourceHelper {
	/** Intent, SharedPreferences, Calendar and Vibrator call back nothing, so they offer no event. */
	public static String[] getEventNames(String classInfo) {
		return new String[0];
	}

	public static int getEventIcon(String eventName) {
		return R.drawable.event_default;
	}
}
