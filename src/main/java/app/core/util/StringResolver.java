/*
 * Gives one shared instance that reads the app's strings, plain or with format arguments, from a
 * Context.
 */
package app.core.util;

import android.content.Context;

/** The app's texts by resource id. */
public class StringResolver {
	private static StringResolver instance;

	public static synchronized StringResolver getInstance() {
		// The instance is created on first use, and the synchronized method makes sure every
		// thread gets the same one.
		if (instance == null) instance = new StringResolver();
		return instance;
	}

	public String getString(Context context, int id) {
		return context.getString(id);
	}

	public String getFormattedString(Context context, int id, Object... args) {
		return context.getString(id, args);
	}
}
