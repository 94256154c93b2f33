/*
 * Describes one game parsed from a JSON object, plus its local download and install state.
 * JsonToModel first copies the known keys. It then looks up a DownloadProgress row in the
 * application's dbUtils by the game URL to set status and progress. Finally it overrides status
 * with INSTALLED when JPackage reports the package as installed. DetailModel2Model copies the
 * list-level fields into a HotGameModel for code that works with that type. status holds the
 * HotGameModel constants and is derived locally, never read from the JSON.
 */
package com.minelor.model;

import com.lidroid.xutils.db.sqlite.Selector;
import com.minelor.application.LocalApplication;
import com.minelor.db.DownloadProgress;
import com.minelor.util.JPackage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GameDetailModel implements Serializable {
	private int game_id;
	private String game_name;
	private String game_icon;
	private String game_info;
	private String type_name;
	private int type_id;
	private int game_download;
	private String game_size;
	private String game_package;
	private String game_url;
	private int fav;
	private String game_details;
	/**
	 * Starts empty; JsonToModel appends each "piclist" entry in array order.
	 */
	private List<String> piclist = new ArrayList<String>();
	/**
	 * Filled from the local download record, not from the JSON; 0 when no unfinished record
	 * exists.
	 */
	private int progress;
	private int status;

	public GameDetailModel() {
		super();
	}

	public static GameDetailModel JsonToModel(JSONObject jsonObject) {
		GameDetailModel model = new GameDetailModel();
		try {

			if (jsonObject.has("game_id")) {
				model.setGame_id(jsonObject.getInt("game_id"));
			}
			if (jsonObject.has("game_name")) {
				model.setGame_name(jsonObject.getString("game_name"));
			}
			if (jsonObject.has("game_icon")) {
				model.setGame_icon(jsonObject.getString("game_icon"));
			}
			if (jsonObject.has("game_info")) {
				model.setGame_info(jsonObject.getString("game_info"));
			}
			if (jsonObject.has("type_name")) {
				model.setType_name(jsonObject.getString("type_name"));
			}
			if (jsonObject.has("type_id")) {
				model.setType_id(jsonObject.getInt("type_id"));
			}
			if (jsonObject.has("game_download")) {
				model.setGame_download(jsonObject.getInt("game_download"));
			}
			if (jsonObject.has("game_size")) {
				model.setGame_size(jsonObject.getString("game_size"));
			}
			if (jsonObject.has("game_package")) {
				model.setGame_package(jsonObject.getString("game_package"));
			}
			if (jsonObject.has("game_url")) {
				model.setGame_url(jsonObject.getString("game_url").replace(
						" ", ""));
			}
			if (jsonObject.has("")) {
				model.setFav(jsonObject.getInt(""));
			}
			if (jsonObject.has("game_details")) {
				model.setGame_details(jsonObject.getString("game_details"));
			}
			if (jsonObject.has("piclist")) {
				for (int i = 0; i < jsonObject.getJSONArray("piclist").length(); i++) {
					model.getPiclist().add(
							jsonObject.getJSONArray("piclist").getString(i));
				}
			}
			// Runs only when the JSON had game_url; otherwise status and progress keep their
			// defaults of 0 unless the install check below applies.
			if (model.getGame_url() != null) {
				DownloadProgress downloadProgress = LocalApplication
						.getInstance()
						.dbUtils
						.findFirst(
								Selector.from(DownloadProgress.class).where(
										"downloadUrl",
										"=", model.getGame_url()));

				// Trace: a row with finished 40 gives STOP and progress 40; a row with finished
				// 100 gives WAITING and progress stays 0; no row gives WAITING and progress 0.
				if (downloadProgress != null) {
					if (downloadProgress.getFinished() != 100) {
						model.setStatus(HotGameModel.STOP);
						model.setProgress(downloadProgress.getFinished());
					} else {
						model.setStatus(HotGameModel.WAITING);
					}
				} else {
					model.setProgress(0);
					model.setStatus(HotGameModel.WAITING);
				}
			}
			// Checked last so that an installed package wins over any download state; it runs even
			// when there is no game_url.
			if (JPackage.checkInstalled(model.getGame_package())) {
				model.setStatus(HotGameModel.INSTALLED);
			}
		} catch (Exception e) {
			// Any exception, including a database failure, stops parsing there, and the partly
			// filled model is returned with status and progress possibly left at 0.
			e.printStackTrace();
		}
		return model;
	}

	/**
	 * Copies id, name, info, type, download count, size, package, URL, status and progress; icon,
	 * details, piclist and fav are not copied, so the HotGameModel's icon is left unset by this
	 * method.
	 */
	public static HotGameModel DetailModel2Model(GameDetailModel model) {
		HotGameModel hotModel = new HotGameModel();
		hotModel.setGame_url(model.getGame_url());
		hotModel.setStatus(model.getStatus());
		hotModel.setGame_id(model.getGame_id());
		hotModel.setGame_name(model.getGame_name());
		hotModel.setGame_info(model.getGame_info());

		hotModel.setType_name(model.getType_name());
		hotModel.setType_id(model.getType_id());
		hotModel.setGame_download(model.getGame_download());
		hotModel.setGame_size(model.getGame_size());
		hotModel.setGame_package(model.getGame_package());
		hotModel.setStatus(model.getStatus());
		hotModel.setProgress(model.getProgress());
		return hotModel;
	}

	public void setGame_icon(String game_icon) {
		this.game_icon = game_icon;
	}

	public void setType_name(String type_name) {
		this.type_name = type_name;
	}

	public void setGame_package(String game_package) {
		this.game_package = game_package;
	}

	public void setGame_size(String game_size) {
		this.game_size = game_size;
	}

	public void setType_id(int type_id) {
		this.type_id = type_id;
	}

	public void setGame_name(String game_name) {
		this.game_name = game_name;
	}

	public void setGame_url(String game_url) {
		this.game_url = game_url;
	}

	public void setGame_download(int game_download) {
		this.game_download = game_download;
	}

	public void setFav(int fav) {
		this.fav = fav;
	}

	public void setGame_info(String game_info) {
		this.game_info = game_info;
	}

	public void setGame_id(int game_id) {
		this.game_id = game_id;
	}

	public String getGame_icon() {
		return game_icon;
	}

	public String getType_name() {
		return type_name;
	}

	public String getGame_package() {
		return game_package;
	}

	public String getGame_size() {
		return game_size;
	}

	public int getType_id() {
		return type_id;
	}

	public String getGame_name() {
		return game_name;
	}

	public String getGame_url() {
		return game_url;
	}

	public int getGame_download() {
		return game_download;
	}

	public int getFav() {
		return fav;
	}

	public String getGame_info() {
		return game_info;
	}

	public int getGame_id() {
		return game_id;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getGame_details() {
		return game_details;
	}

	public void setGame_details(String game_details) {
		this.game_details = game_details;
	}

	public List<String> getPiclist() {
		return piclist;
	}

	public void setPiclist(List<String> piclist) {
		this.piclist = piclist;
	}

}
