/*
 * Serializes a map to JSON with a default Gson instance built on each call.
 */
package com.pelrivo.android.saw.library.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Map;

public class JsonUtils {

	public static String mapToJSON(Map<String, Object> map) {
		Gson gson = new GsonBuilder().create();
		return gson.toJson(map);
	}
	
}
