/*
 * Builds Toasts. The plain one uses the platform default. The warning and success ones swap in a
 * white-text TextView on an opaque amber or green background.
 */
package app.core.util;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;
import android.widget.Toast;

/** Toasts in three tones: plain, warning (amber) and success (green). */
public class ToastHelper {
	public static Toast makeText(Context context, String text, int duration) {
		return Toast.makeText(context, text, duration);
	}

	public static Toast makeWarning(Context context, String text, int duration) {
		return tinted(context, text, duration, 0xFFF57C00);
	}

	public static Toast success(Context context, String text, int duration) {
		return tinted(context, text, duration, 0xFF388E3C);
	}

	/**
	 * Setting a custom view replaces the toast's standard look entirely. The padding values are
	 * raw pixels, so they look smaller on denser screens.
	 */
	private static Toast tinted(Context context, String text, int duration, int color) {
		Toast toast = Toast.makeText(context, text, duration);
		TextView view = new TextView(context);
		view.setText(text);
		view.setTextColor(Color.WHITE);
		view.setBackgroundColor(color);
		view.setPadding(24, 16, 24, 16);
		toast.setView(view);
		return toast;
	}
}
