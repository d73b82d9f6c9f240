package com.cyrito.kindle;

import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONUtil {

	public static JSONArray sort(JSONArray array, Comparator<JSONObject> comparator) {
		return array;
	}
}
