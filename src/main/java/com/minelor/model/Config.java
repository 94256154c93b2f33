/*
 * Holds app-wide settings parsed from one JSON object by JsonToModel. Every string field starts as
 * "" and hotkeyword starts as an empty list, so a key missing from the JSON leaves that default
 * rather than null.
 */
package com.minelor.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Config {
	private String keyword = "";
	private String about = "";
	private String share_url = "";
	private String game_info_url = "";
	private String game_gift_url = "";
	private String game_activity_url = "";
	private List<String> hotkeyword = new ArrayList<String>();

	public static Config JsonToModel(JSONObject json) {
		Config model = new Config();
		// Any exception ends parsing at that key, but fields already set are kept and the partly
		// filled model is still returned, so callers cannot tell that a failure happened.
		try {
			if (json.has("keyword")) {
				model.setKeyword(json.getString("keyword"));
			}
			if (json.has("about")) {
				model.setAbout(json.getString("about"));
			}
			if (json.has("share_url")) {
				model.setShare_url(json.getString("share_url"));
			}
			if (json.has("game_info_url")) {
				model.setGame_info_url(json.getString("game_info_url"));
			}
			if (json.has("game_gift_url")) {
				model.setGame_gift_url(json.getString("game_gift_url"));
			}
			if (json.has("game_activity_url")) {
				model.setGame_activity_url(json.getString("game_activity_url"));
			}
			if (json.has("hotkeyword")) {
				// Entries are appended to the list the model already holds; hotkeyword is read
				// last, so an earlier failure leaves it empty.
				for (int i = 0; i < json.getJSONArray("hotkeyword").length(); i++) {
					model.getHotkeyword().add(
							json.getJSONArray("hotkeyword").getString(i));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return model;
	}

	public Config() {
		super();
	}

	public String getKeyword() {
		return keyword;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	public String getAbout() {
		return about;
	}

	public void setAbout(String about) {
		this.about = about;
	}

	public String getShare_url() {
		return share_url;
	}

	public void setShare_url(String share_url) {
		this.share_url = share_url;
	}

	public String getGame_info_url() {
		return game_info_url;
	}

	public void setGame_info_url(String game_info_url) {
		this.game_info_url = game_info_url;
	}

	public String getGame_gift_url() {
		return game_gift_url;
	}

	public void setGame_gift_url(String game_gift_url) {
		this.game_gift_url = game_gift_url;
	}

	public String getGame_activity_url() {
		return game_activity_url;
	}

	public void setGame_activity_url(String game_activity_url) {
		this.game_activity_url = game_activity_url;
	}

	/**
	 * Returns the live list, not a copy; JsonToModel relies on this to add entries, and any caller
	 * change alters the model too.
	 */
	public List<String> getHotkeyword() {
		return hotkeyword;
	}

	public void setHotkeyword(List<String> hotkeyword) {
		this.hotkeyword = hotkeyword;
	}

}
