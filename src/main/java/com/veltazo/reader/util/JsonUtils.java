package com.veltazo.reader.util;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Turns a sign-in platform's user map (nested maps and lists included) into JSON text.
 */
public class JsonUtils {

	public String fromHashMap(HashMap<String, Object> map) {
		if (map == null) {
			return null;
		}
		return new JSONObject(map).toString();
	}
}
