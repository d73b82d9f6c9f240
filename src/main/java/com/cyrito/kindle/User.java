/*
 * Holds a user's account fields and JSON lists; the defaults (memberId -1, type 1, model "-1")
 * make all three checks false until they are set, and each check pairs a type with a model string.
 */
package com.cyrito.kindle;

import org.json.JSONArray;
import org.json.JSONObject;

public class User {
	public String email;
	public String password;
	public String userName;
	public int memberId = -1;
	public JSONArray books = new JSONArray();
	public JSONArray stories = new JSONArray();
	public JSONArray scores = new JSONArray();
	public JSONArray words = new JSONArray();
	public int type = 1;
	public String model = "-1";
	public boolean expired = false;
	public JSONObject viewSetting;
	
	public boolean isAT() {
		return (type == 2 && model.equals("2"));
	}
	
	public boolean isAS() {
		return (type == 3 && model.equals("2"));
	}
	
	public boolean isBT() {
		return (type == 2 && model.equals("1"));
	}

}
