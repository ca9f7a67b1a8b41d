/*
 * Formats counts into short display text and puts plain text on the system clipboard.
 */
package com.lanvalio.sketch.lib.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import java.text.DecimalFormat;

public class StringUtil {
	/**
	 * 999 stays "999", 1500 becomes "1.5K", 2300000 becomes "2.3M".
	 */
	public static String shortenNumber(int number) {
		// Negative numbers also take this branch and come back unchanged, so -5000 stays "-5000".
		if (number < 1000) return String.valueOf(number);
		DecimalFormat format = new DecimalFormat("0.#");
		// The pattern keeps at most one decimal and drops a trailing zero, so 2000 gives "2K" and
		// 999999 rounds to "1000K" rather than "1M".
		if (number < 1000000) return format.format(number / 1000.0) + "K";
		return format.format(number / 1000000.0) + "M";
	}

	public static void copyToClipboard(Context context, String label, String text) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
	}
}
