package com.lanvalio.sketch.lib.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

public class JsonUtil {
	public static HashMap<String, Object> readJSON(String json) {
		return new Gson().fromJson(json, new TypeToken<HashMap<String, Object>>() {}.getType());
	}
}
