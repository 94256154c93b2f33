/*
 * Turns a JSON array of game categories into models holding each category's id, name, icon and
 * game count. JsonToArray walks the array and hands each object to JsonToModel.
 */
package com.minelor.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameTypemModel {
	private int type_id;
	private String type_name;
	private int game_count;
	private String type_icon;

	public static List<GameTypemModel> JsonToArray(JSONArray jsonArray) {
		List<GameTypemModel> list = new ArrayList<GameTypemModel>();
		try {
			// An element that is not a JSON object throws here and ends the loop, so the list
			// keeps only the entries before it. A bad field inside an element is caught within
			// JsonToModel and does not stop the loop.
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				list.add(GameTypemModel.JsonToModel(jsonObject));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	public GameTypemModel() {
		super();
	}

	public static GameTypemModel JsonToModel(JSONObject jsonObject) {
		GameTypemModel model = new GameTypemModel();
		// A missing key leaves the field at its default, 0 for ints and null for strings. A value
		// of the wrong type throws, which stops parsing at that key and keeps the earlier fields.
		try {
			if (jsonObject.has("type_id")) {
				model.setType_id(jsonObject.getInt("type_id"));
			}
			if (jsonObject.has("type_name")) {
				model.setType_name(jsonObject.getString("type_name"));
			}
			if (jsonObject.has("type_icon")) {
				model.setType_icon(jsonObject.getString("type_icon"));
			}
			if (jsonObject.has("game_count")) {
				model.setGame_count(jsonObject.getInt("game_count"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return model;
	}

	public int getType_id() {
		return type_id;
	}

	public void setType_id(int type_id) {
		this.type_id = type_id;
	}

	public String getType_name() {
		return type_name;
	}

	public void setType_name(String type_name) {
		this.type_name = type_name;
	}

	public int getGame_count() {
		return game_count;
	}

	public void setGame_count(int game_count) {
		this.game_count = game_count;
	}

	public void setType_icon(String type_icon) {
		this.type_icon = type_icon;
	}

	public String getType_icon() {
		return type_icon;
	}
}
