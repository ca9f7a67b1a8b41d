package com.lanvalio.sketch.lib.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class LayoutUtil {
	public static View inflate(Context context, int layout) {
		return LayoutInflater.from(context).inflate(layout, null);
	}

	public static View inflate(Context context, ViewGroup parent, int layout) {
		return LayoutInflater.from(context).inflate(layout, parent, true);
	}

	public static View inflate(Context context, ViewGroup parent, int layout, boolean attach) {
		return LayoutInflater.from(context).inflate(layout, parent, attach);
	}

	public static float getDip(Context context, float dp) {
		return dp * context.getResources().getDisplayMetrics().density;
	}
}
