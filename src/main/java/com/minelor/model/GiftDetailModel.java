/*
 * Describes one gift tied to a game, parsed from a JSON object, together with the local download
 * and install state of that game. JsonToModel copies the gift keys. It then uses the same
 * DownloadProgress lookup by stripped game URL and the same JPackage install check as
 * GameDetailModel. It records that result in gamestatus and progress rather than in status. status
 * comes from the JSON and describes the gift, so the two are separate values. GiftModel2GameModel
 * builds a HotGameModel for the game side, for code that handles games.
 */
package com.minelor.model;

import com.lidroid.xutils.db.sqlite.Selector;
import com.minelor.application.LocalApplication;
import com.minelor.db.DownloadProgress;
import com.minelor.util.JPackage;

import java.io.Serializable;

import org.json.JSONObject;

public class GiftDetailModel implements Serializable {
	private String gift_info;
	private String game_package;
	private int gift_id;
	private int gift_progress;
	private int recommend;
	private int game_id;
	private String game_url;
	private String gift_icon;
	private String gift_end_time;
	private String gift_name;
	private String gift_use;
	private String gift_time;
	/**
	 * Read from the JSON "status" key; unrelated to the game's download state kept in gamestatus.
	 */
	private int status;
	private String gift_code;
	/**
	 * Holds HotGameModel STOP, WAITING or INSTALLED as derived locally; stays 0 when there is no
	 * game_url and the package is not installed.
	 */
	private int gamestatus;
	/**
	 * Set to the record's finished value only when that value is not 100; otherwise 0.
	 */
	private int progress;
	private String game_name;

	public GiftDetailModel() {
		super();
	}

	public static GiftDetailModel JsonToModel(JSONObject jsonObject) {
		GiftDetailModel model = new GiftDetailModel();
		try {

			if (jsonObject.has("gift_id")) {
				model.setGift_id(jsonObject.getInt("gift_id"));
			}
			if (jsonObject.has("gift_name")) {
				model.setGift_name(jsonObject.getString("gift_name"));
			}
			if (jsonObject.has("gift_info")) {
				model.setGift_info(jsonObject.getString("gift_info"));
			}
			if (jsonObject.has("gift_icon")) {
				model.setGift_icon(jsonObject.getString("gift_icon"));
			}
			if (jsonObject.has("gift_progress")) {
				model.setGift_progress(jsonObject.getInt("gift_progress"));
			}
			if (jsonObject.has("status")) {
				model.setStatus(jsonObject.getInt("status"));
			}
			if (jsonObject.has("recommend")) {
				model.setRecommend(jsonObject.getInt("recommend"));
			}
			if (jsonObject.has("game_id")) {
				model.setGame_id(jsonObject.getInt("game_id"));
			}
			if (jsonObject.has("game_package")) {
				model.setGame_package(jsonObject.getString("game_package"));
			}
			if (jsonObject.has("game_url")) {
				model.setGame_url(jsonObject.getString("game_url").replace(" ",
						""));
			}
			if (jsonObject.has("gift_time")) {
				model.setGift_time(jsonObject.getString("gift_time"));
			}
			if (jsonObject.has("gift_end_time")) {
				model.setGift_end_time(jsonObject.getString("gift_end_time"));
			}
			if (jsonObject.has("gift_use")) {
				model.setGift_use(jsonObject.getString("gift_use"));
			}
			if (jsonObject.has("gift_code")) {
				model.setGift_code(jsonObject.getString("gift_code"));
			}
			if (jsonObject.has("game_name")) {
				model.setGame_name(jsonObject.getString("game_name"));
			}
			// Trace: a record with finished 60 gives STOP and progress 60; finished 100 gives
			// WAITING and progress stays 0; no record gives WAITING and progress 0.
			if (model.getGame_url() != null) {
				DownloadProgress downloadProgress = LocalApplication
						.getInstance()
						.dbUtils
						.findFirst(
								Selector.from(DownloadProgress.class).where(
										"downloadUrl",
										"=", model.getGame_url()));

				if (downloadProgress != null) {
					if (downloadProgress.getFinished() != 100) {
						model.setGamestatus(HotGameModel.STOP);
						model.setProgress(downloadProgress.getFinished());
					} else {
						model.setGamestatus(HotGameModel.WAITING);
					}
				} else {
					model.setProgress(0);
					model.setGamestatus(HotGameModel.WAITING);
				}
			}
			// Runs after the download lookup so that an installed package overrides STOP or
			// WAITING; it runs even when game_url was absent.
			if (JPackage.checkInstalled(model.getGame_package())) {
				model.setGamestatus(HotGameModel.INSTALLED);
			}

		} catch (Exception e) {
			// A failure at any key or in the database lookup stops parsing there, and the partly
			// filled model is still returned, so gamestatus and progress may remain 0.
			e.printStackTrace();
		}
		return model;
	}

	public void setGift_info(String gift_info) {
		this.gift_info = gift_info;
	}

	public void setGame_package(String game_package) {
		this.game_package = game_package;
	}

	public void setGift_id(int gift_id) {
		this.gift_id = gift_id;
	}

	public void setGift_progress(int gift_progress) {
		this.gift_progress = gift_progress;
	}

	public void setRecommend(int recommend) {
		this.recommend = recommend;
	}

	public void setGame_url(String game_url) {
		this.game_url = game_url;
	}

	public void setGift_icon(String gift_icon) {
		this.gift_icon = gift_icon;
	}

	public void setGift_end_time(String gift_end_time) {
		this.gift_end_time = gift_end_time;
	}

	public void setGift_name(String gift_name) {
		this.gift_name = gift_name;
	}

	public void setGift_use(String gift_use) {
		this.gift_use = gift_use;
	}

	public void setGift_time(String gift_time) {
		this.gift_time = gift_time;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setGame_id(int game_id) {
		this.game_id = game_id;
	}

	public String getGift_info() {
		return gift_info;
	}

	public String getGame_package() {
		return game_package;
	}

	public int getGift_id() {
		return gift_id;
	}

	public int getGift_progress() {
		return gift_progress;
	}

	public int getRecommend() {
		return recommend;
	}

	public String getGame_url() {
		return game_url;
	}

	public String getGift_icon() {
		return gift_icon;
	}

	public String getGift_end_time() {
		return gift_end_time;
	}

	public String getGift_name() {
		return gift_name;
	}

	public String getGift_use() {
		return gift_use;
	}

	public String getGift_time() {
		return gift_time;
	}

	public int getStatus() {
		return status;
	}

	public int getGame_id() {
		return game_id;
	}

	public String getGift_code() {
		return gift_code;
	}

	public void setGift_code(String gift_code) {
		this.gift_code = gift_code;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public int getGamestatus() {
		return gamestatus;
	}

	public void setGamestatus(int gamestatus) {
		this.gamestatus = gamestatus;
	}

	public void setGame_name(String game_name) {
		this.game_name = game_name;
	}

	public String getGame_name() {
		return game_name;
	}

	/**
	 * The gift's gamestatus becomes the HotGameModel status, and the gift icon stands in as the
	 * game icon. Progress, info, type and size are not copied, so they are left unset by this
	 * method.
	 */
	public static HotGameModel GiftModel2GameModel(GiftDetailModel model) {
		HotGameModel hotGameModel = new HotGameModel();
		hotGameModel.setStatus(model.getGamestatus());
		hotGameModel.setGame_id(model.getGame_id());
		hotGameModel.setGame_package(model.getGame_package());
		hotGameModel.setGame_url(model.getGame_url());
		hotGameModel.setGame_icon(model.getGift_icon());
		hotGameModel.setGame_name(model.getGame_name());
		return hotGameModel;
	}

}
