package com.lanvalio.sketch.lib.utils;

import java.util.Map;

/**
 * Typed reads of the maps that come from JSON: numbers may be Integer, Long, Double (Gson) or text.
 */
public class MapUtil {
	public static String getString(Map<String, Object> map, String key) {
		Object value = map.get(key);
		if (value == null) return "";
		if (value instanceof Double && (Double) value == Math.rint((Double) value))
			return String.valueOf(((Double) value).longValue());
		return value.toString();
	}

	public static int getInt(Map<String, Object> map, String key) {
		Object value = map.get(key);
		if (value == null) return 0;
		if (value instanceof Number) return ((Number) value).intValue();
		return (int) Double.parseDouble(value.toString());
	}

	public static int getIntOrDefault(Map<String, Object> map, String key, int def) {
		Object value = map.get(key);
		if (value == null || value.toString().length() == 0) return def;
		return getInt(map, key);
	}

	public static boolean getBoolean(Map<String, Object> map, String key) {
		Object value = map.get(key);
		if (value instanceof Boolean) return (Boolean) value;
		return value != null && Boolean.parseBoolean(value.toString());
	}
}
