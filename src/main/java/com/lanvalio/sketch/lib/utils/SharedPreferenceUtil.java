package com.lanvalio.sketch.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

/**
 * One preference file. Maps are kept as JSON text, so numbers read back as Double.
 */
public class SharedPreferenceUtil {
	private final SharedPreferences pref;
	private final SharedPreferences.Editor editor;
	private final Gson gson = new Gson();

	public SharedPreferenceUtil(Context context, String prefName) {
		pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		editor = pref.edit();
	}

	public HashMap<String, Object> readJSON(String key) {
		HashMap<String, Object> map = gson.fromJson(pref.getString(key, "{}"), HashMap.class);
		return map == null ? new HashMap<String, Object>() : map;
	}

	public void writeJSON(String key, HashMap<String, Object> map) {
		putObject(key, gson.toJson(map));
	}

	public HashMap<String, Object> readState() {
		return new HashMap<String, Object>(pref.getAll());
	}

	public void writeState(HashMap<String, Object> state) {
		for (Map.Entry<String, Object> entry : state.entrySet())
			putObject(entry.getKey(), entry.getValue(), false);
		editor.apply();
	}

	public String getString(String key) {
		return pref.getString(key, "");
	}

	public int getInt(String key) {
		return pref.getInt(key, 0);
	}

	public boolean getBoolean(String key, boolean def) {
		return pref.getBoolean(key, def);
	}

	public boolean containKey(String key) {
		return pref.contains(key);
	}

	public void putObject(String key, Object value) {
		putObject(key, value, true);
	}

	/**
	 * With apply false the value waits in the editor for the next apply or commit.
	 */
	public void putObject(String key, Object value, boolean apply) {
		if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
		else if (value instanceof Integer) editor.putInt(key, (Integer) value);
		else if (value instanceof Long) editor.putLong(key, (Long) value);
		else if (value instanceof Float) editor.putFloat(key, (Float) value);
		else editor.putString(key, String.valueOf(value));
		if (apply) editor.apply();
	}

	public void clear(String key) {
		editor.remove(key).apply();
	}

	public void clearAll() {
		editor.clear().apply();
	}

	public void commit() {
		editor.commit();
	}
}
