/*
 * Holds one gift package entry from the API and builds lists of them from a JSON array.
 * JsonToArray walks the array and hands each object to JsonToModel, which copies whichever known
 * keys are present through the setters. Missing keys leave the Java defaults of 0 or null. Parse
 * errors, including a null argument, are printed rather than thrown, so callers get a list or
 * model back, possibly partial or empty.
 */
package com.minelor.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *  api 返回
 gift_id 礼包ID
 gift_name 礼包名称
 gift_info 简介
 gift_icon 游戏ICON url
 gift_progress 领取进度
 status
 recommend
 **/

public class HomeGiftModel {

	private String gift_info;
	private String gift_icon;
	private int gift_id;
	private int gift_progress;
	private String gift_name;
	private int recommend;
	private int status;

	/**
	 * 将json数组转化为实体对象List
	 * @param json
	 * @return
	 */
	public static List<HomeGiftModel> JsonToArray(JSONArray json) {
		// The catch wraps the whole loop, so a failure at index i stops the walk and keeps only
		// entries 0 to i-1. For example, a non-object at index 2 of a five-element array yields a
		// two-item list.
		List<HomeGiftModel> list = new ArrayList<HomeGiftModel>();
		try {
			for (int i = 0; i < json.length(); i++) {
				list.add(JsonToModel(json.getJSONObject(i)));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return list;
	}

	private static HomeGiftModel JsonToModel(JSONObject json) {
		HomeGiftModel model = new HomeGiftModel();
		// One try covers all keys, so the first unreadable value ends the copying. If gift_id
		// cannot be read as an int, nothing after it is set and the model is still returned with
		// defaults.
		try {
			if (json.has("gift_id")) {
				model.setGift_id(json.getInt("gift_id"));
			}
			if (json.has("gift_name")) {
				model.setGift_name(json.getString("gift_name"));
			}
			if (json.has("gift_info")) {
				model.setGift_info(json.getString("gift_info"));
			}
			if (json.has("gift_icon")) {
				model.setGift_icon(json.getString("gift_icon"));
			}
			if (json.has("gift_progress")) {
				model.setGift_progress(json.getInt("gift_progress"));
			}
			if (json.has("status")) {
				model.setStatus(json.getInt("status"));
			}
			if (json.has("recommend")) {
				model.setRecommend(json.getInt("recommend"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return model;
	}
	
	public HomeGiftModel() {
		super();
	}

	public void setGift_info(String gift_info) {
		this.gift_info = gift_info;
	}

	public void setGift_icon(String gift_icon) {
		this.gift_icon = gift_icon;
	}

	public void setGift_id(int gift_id) {
		this.gift_id = gift_id;
	}

	public void setGift_progress(int gift_progress) {
		this.gift_progress = gift_progress;
	}

	public void setGift_name(String gift_name) {
		this.gift_name = gift_name;
	}

	public void setRecommend(int recommend) {
		this.recommend = recommend;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getGift_info() {
		return gift_info;
	}

	public String getGift_icon() {
		return gift_icon;
	}

	public int getGift_id() {
		return gift_id;
	}

	public int getGift_progress() {
		return gift_progress;
	}

	public String getGift_name() {
		return gift_name;
	}

	public int getRecommend() {
		return recommend;
	}

	public int getStatus() {
		return status;
	}
}
