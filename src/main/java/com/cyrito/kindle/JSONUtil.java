package com.cyrito.kindle;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONUtil {

	/**
	 * Returns a new array with the array's objects in the comparator's order; equal objects keep
	 * their order, and entries that are not objects are left out.
	 */
	public static JSONArray sort(JSONArray array, Comparator<JSONObject> comparator) {
		List<JSONObject> list = SyncBot.asList(array);
		Collections.sort(list, comparator);
		return new JSONArray(list);
	}
}
