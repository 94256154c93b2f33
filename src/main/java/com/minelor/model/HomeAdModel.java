/*
 * Turns a JSON array of home-screen advertisements into models holding each ad's image, type, link
 * and name. JsonToArray is the only public way in: it walks the array and hands each object to the
 * private JsonToModel.
 */
package com.minelor.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeAdModel implements Serializable {

	private int ad_id;
	private String ad_img;
	private int ad_type;
	private String ad_url;
	private String ad_name;
	private int id;

	public static List<HomeAdModel> JsonToArray(JSONArray jsonArray) {
		List<HomeAdModel> list = new ArrayList<HomeAdModel>();
		try {
			// A non-object element throws and ends the loop, leaving only the entries before it. A
			// bad field inside an element is caught in JsonToModel and does not stop the loop.
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				list.add(HomeAdModel.JsonToModel(jsonObject));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	public HomeAdModel() {
		super();
	}

	private static HomeAdModel JsonToModel(JSONObject jsonObject) {
		HomeAdModel adModel = new HomeAdModel();
		// Missing keys leave defaults of 0 or null. A value of the wrong type stops parsing at
		// that key, and the partly filled ad is still added to the list.
		try {
			if (jsonObject.has("")) {
				adModel.setAd_id(jsonObject.getInt(""));
			}
			if (jsonObject.has("ad_img")) {
				adModel.setAd_img(jsonObject.getString("ad_img"));
			}
			if (jsonObject.has("ad_type")) {
				adModel.setAd_type(jsonObject.getInt("ad_type"));
			}
			if (jsonObject.has("ad_url")) {
				adModel.setAd_url(jsonObject.getString("ad_url"));
			}
			if (jsonObject.has("ad_name")) {
				adModel.setAd_name(jsonObject.getString("ad_name"));
			}
			if (jsonObject.has("")) {
				adModel.setId(jsonObject.getInt(""));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return adModel;
	}

	public void setAd_id(int ad_id) {
		this.ad_id = ad_id;
	}

	public void setAd_img(String ad_img) {
		this.ad_img = ad_img;
	}

	public void setAd_type(int ad_type) {
		this.ad_type = ad_type;
	}

	public void setAd_url(String ad_url) {
		this.ad_url = ad_url;
	}

	public void setAd_name(String ad_name) {
		this.ad_name = ad_name;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getAd_id() {
		return ad_id;
	}

	public String getAd_img() {
		return ad_img;
	}

	public int getAd_type() {
		return ad_type;
	}

	public String getAd_url() {
		return ad_url;
	}

	public String getAd_name() {
		return ad_name;
	}

	public int getId() {
		return id;
	}
}
