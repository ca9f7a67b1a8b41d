package app.core.util;

import android.os.SystemClock;

/** Tells a second tap that follows the last one too closely. */
public class ClickGuard {
	private static final long INTERVAL = 500;
	private static long lastClick = -INTERVAL;

	public static synchronized boolean isDoubleClick() {
		long now = SystemClock.elapsedRealtime();
		boolean tooSoon = now - lastClick < INTERVAL;
		lastClick = now;
		return tooSoon;
	}
}
