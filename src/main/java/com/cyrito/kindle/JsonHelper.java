package com.cyrito.kindle;

import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {

	/**
	 * Turns a Map into a JSONObject and a Collection into a JSONArray, converting their contents
	 * the same way; any other value is returned as it is.
	 */
	public static Object toJSON(Object object) throws JSONException {
		if (object instanceof Map) {
			JSONObject json = new JSONObject();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) object).entrySet())
				json.put(String.valueOf(entry.getKey()), toJSON(entry.getValue()));
			return json;
		}
		if (object instanceof Collection) {
			JSONArray json = new JSONArray();
			for (Object value : (Collection<?>) object)
				json.put(toJSON(value));
			return json;
		}
		return object;
	}
}
