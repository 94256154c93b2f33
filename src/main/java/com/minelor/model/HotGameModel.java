/*
 * Represents one game from the API together with its local download and install state, and builds
 * lists of them from JSON. JsonToArray feeds each array object to JsonToModel, which copies the
 * known keys. JsonToModel then looks up a saved DownloadProgress row by the cleaned game URL in
 * the application's shared database to fill status and progress. Finally it marks the game
 * INSTALLED when JPackage reports its package as installed. The status constants give the values
 * stored in status, and the is* methods test status against them.
 */
package com.minelor.model;

import com.lidroid.xutils.db.sqlite.Selector;
import com.minelor.application.LocalApplication;
import com.minelor.db.DownloadProgress;
import com.minelor.util.JPackage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *  api 返回
 *            game_id 游戏ID
 game_name 游戏名称
 game_icon（url）游戏ICON
 game_info 游戏简介
 type_name 游戏标签
 type_id
 game_download  下载量
 game_size  大小
 game_package 包名
 game_url  游戏地址
 */

public class HotGameModel implements Serializable {

	/**
	 * Status codes held in status. WAITING is 0, the same as the field's default, so a model the
	 * lookup never touches reads as waiting.
	 */
	public static int WAITING = 0;
	public static int LOADING = 1;
	public static int STOP = 2;
	public static int FINISH = 3;
	public static int FAIL = 4;
	public static int INSTALLED = 5;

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
	/**
	 * Progress taken from DownloadProgress.getFinished, where 100 counts as done.
	 */
	private int progress;
	private int status;
	private String realUrl;
	private String path;
	private String fileName;



	/**
	 * 将json数组转化为实体对象List
	 * @param json
	 * @return
	 */

	public static List<HotGameModel> JsonToArray(JSONArray json) {
		// As in the other list builders, one catch around the loop means an error at any index
		// keeps only the models built before it.
		List<HotGameModel> list = new ArrayList<HotGameModel>();
		try {
			for (int i = 0; i < json.length(); i++) {
				list.add(JsonToModel(json.getJSONObject(i)));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	private static HotGameModel JsonToModel(JSONObject jsonObject) {
		HotGameModel model = new HotGameModel();
		// A single try covers parsing, the database query and the install check. Any exception,
		// such as a wrong field type or a DbException, skips every later step and returns the
		// partly filled model.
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
				// Every space is removed, so "a b.apk" becomes "ab.apk". The same cleaned string
				// is the key for the progress lookup below.
				String url = jsonObject.getString("game_url").replace(" ", "");
				model.setGame_url(url);
			}


			// Without a URL no lookup is made, and status and progress keep their defaults.
			if (model.getGame_url()!=null){
				//从数据库中读取下载进度
				DownloadProgress downloadProgress = LocalApplication.getInstance().dbUtils
						.findFirst(Selector.from(DownloadProgress.class)
								.where("downloadUrl", "=", model.getGame_url()));

				if (downloadProgress!=null){


					// A row with finished 40 gives STOP and progress 40. Finished 100 gives
					// WAITING with progress left at 0. No row gives progress 0 and WAITING.
					if (downloadProgress.getFinished()!=100){
						//下载暂停
						model.setStatus(HotGameModel.STOP);
						model.setProgress(downloadProgress.getFinished());

					}else{
						//下载完成
						model.setStatus(HotGameModel.WAITING);
					}

				}else{
					model.setProgress(0);
					model.setStatus(HotGameModel.WAITING);
				}
			}

			//是否已安装
			if (JPackage.checkInstalled(model.getGame_package())){
				// This runs after the download lookup and overrides its status, but keeps any
				// progress it set.
				model.setStatus(HotGameModel.INSTALLED);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return model;
	}


	/**
	 * Sets the twelve listed fields; realUrl, path and fileName stay null until their setters are
	 * called.
	 */
	public HotGameModel(int game_id, String game_name, String game_icon,
			String game_info, String type_name, int type_id,
			int game_download, String game_size, String game_package,
			String game_url, int progress, int status) {
		super();
		this.game_id = game_id;
		this.game_name = game_name;
		this.game_icon = game_icon;
		this.game_info = game_info;
		this.type_name = type_name;
		this.type_id = type_id;
		this.game_download = game_download;
		this.game_size = game_size;
		this.game_package = game_package;
		this.game_url = game_url;
		this.progress = progress;
		this.status = status;
	}

	public HotGameModel() {
		super();
	}

	public int getGame_id() {
		return game_id;
	}

	public void setGame_id(int game_id) {
		this.game_id = game_id;
	}

	public String getGame_name() {
		return game_name;
	}

	public void setGame_name(String game_name) {
		this.game_name = game_name;
	}

	public String getGame_icon() {
		return game_icon;
	}

	public void setGame_icon(String game_icon) {
		this.game_icon = game_icon;
	}

	public String getGame_info() {
		return game_info;
	}

	public void setGame_info(String game_info) {
		this.game_info = game_info;
	}

	public String getType_name() {
		return type_name;
	}

	public void setType_name(String type_name) {
		this.type_name = type_name;
	}

	public int getType_id() {
		return type_id;
	}

	public void setType_id(int type_id) {
		this.type_id = type_id;
	}

	public int getGame_download() {
		return game_download;
	}

	public void setGame_download(int game_download) {
		this.game_download = game_download;
	}

	public String getGame_size() {
		return game_size;
	}

	public void setGame_size(String game_size) {
		this.game_size = game_size;
	}

	public String getGame_package() {
		return game_package;
	}

	public void setGame_package(String game_package) {
		this.game_package = game_package;
	}

	public String getGame_url() {
		return game_url;
	}

	public void setGame_url(String game_url) {
		this.game_url = game_url;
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

	public String getRealUrl() {
		return realUrl;
	}

	public void setRealUrl(String realUrl) {
		this.realUrl = realUrl;
	}

	public boolean isWaiting() {
		return status == WAITING;
	}

	public boolean isPaused() {
		return status == STOP;
	}

	public boolean isDownloading() {
		return status == LOADING;
	}

	public boolean isFinished() {
		return status == FINISH;
	}

	public boolean isFailed() {
		return status == FAIL;
	}
	/**
	 * Tests the same FINISH value as isFinished, so the two are always true together.
	 */
	public boolean isSuccessed() {
		return status == FINISH;
	}
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

}
