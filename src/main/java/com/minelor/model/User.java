/*
 * Holds the user fields returned by the API and builds one from a JSON object, copying only the
 * keys present. Errors are printed, not thrown.
 */
package com.minelor.model;

import org.json.JSONObject;

public class User {

	/**
	 * api 返回
	 * user_id
	 phone
	 user_icon
	 */
	private int user_id = 0;
	/**
	 * These initial values mean a missing key leaves user_id at 0 and the strings non-null.
	 */
	private String phone = "";
	private String user_icon = "";



	/**
	 * 将json对象转化为实体对象
	 * @param json
	 * @return
	 */
	public static User JsonToModel(JSONObject json) {
		User model = new User();
		// The first unreadable value stops the copy, so a non-numeric user_id leaves phone and
		// user_icon at their initial values.
		try {
			if (json.has("user_id")) {
				model.setUser_id(json.getInt("user_id"));
			}
			if (json.has("phone")) {
				model.setPhone(json.getString("phone"));
			}
			if (json.has("user_icon")) {
				model.setUser_icon(json.getString("user_icon"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return model;
	}

	public void setUser_id(int user_id) {
		this.user_id = user_id;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public void setUser_icon(String user_icon) {
		this.user_icon = user_icon;
	}

	public int getUser_id() {
		return user_id;
	}

	public String getPhone() {
		return phone;
	}

	public String getUser_icon() {
		return user_icon;
	}



}
