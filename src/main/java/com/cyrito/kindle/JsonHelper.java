package com.cyrito.kindle;

import org.json.JSONException;

public class JsonHelper {

	public static Object toJSON(Object object) throws JSONException {
		return object;
	}
}
