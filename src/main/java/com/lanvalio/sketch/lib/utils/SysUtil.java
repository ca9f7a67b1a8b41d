/*
 * Small Android helpers that each work from a Context: one broadcasts a launcher badge count, one
 * looks up a drawable's resource id by name, and one checks for a connected network.
 */
package com.lanvalio.sketch.lib.utils;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class SysUtil {
	/**
	 * Shows the count on the launcher icon, for launchers that take the badge broadcast.
	 */
	public static void badgeUpdate(Context context, int count) {
		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		intent.putExtra("badge_count", count);
		intent.putExtra("badge_count_package_name", context.getPackageName());
		intent.putExtra("badge_count_class_name", "com.lanvalio.sketch.MainActivity");
		context.sendBroadcast(intent);
	}

	public static int getResId(Context context, String name) {
		// getIdentifier returns 0 when the package has no drawable of that name, so callers must
		// treat 0 as not found.
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo is null when no network is active; that case counts as unavailable.
		return info != null && info.isConnected();
	}
}
