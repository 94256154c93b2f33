/*
 * onCreate builds the app-wide helpers other code reaches through getInstance(): a database
 * helper, an HTTP client with GET and POST caching turned off, and the image loader with memory
 * and disk caching. It also creates system service handles and package info, stores the screen
 * size in static fields, and creates a log folder under the disk cache directory. Last, it
 * requests the server config, and a successful, parseable reply replaces the default Config.
 */
package com.minelor.application;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.client.HttpRequest;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.minelor.http.HttpConnent;
import com.minelor.model.Config;
import com.minelor.util.JFileKit;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description: Application程序上下文
 */
public class LocalApplication extends BaseApplication {

	/**
	 * Assigned in onCreate to the running application; the shared fields below are filled only by
	 * onCreate.
	 */
	private static LocalApplication instance = null;
	public static boolean userStatusChanged = false;
	/**
	 * Both stay 0 until onCreate reads the display metrics.
	 */
	public static int screenW = 0;
	public static int screenH = 0;

	public static LocalApplication getInstance() {
		if (instance == null) {
			instance = new LocalApplication();
		}
		return instance;
	}

	public DbUtils dbUtils = null;

	public ClipboardManager cmb = null;// 剪切板
	public NotificationManager notificationManager;
	public HttpUtils httpUtils = null;
	public TelephonyManager telephonyManager;
	public ApplicationInfo appInfo;
	public WifiManager wifiMgr;
	public PackageInfo packageInfo;
	public PackageManager packageManager;
	/**
	 * Starts as a default Config and is replaced only when the config request succeeds with valid
	 * JSON.
	 */
	public Config config = new Config();// 配置表
	public ImageLoader imageLoader = null;

	@Override
	public void onCreate() {
		super.onCreate();
		dbUtils = DbUtils.create(getApplicationContext());
		dbUtils.configDebug(true);
		packageManager = getApplicationContext().getPackageManager();
		httpUtils = new HttpUtils();
		HttpUtils.sHttpCache.setEnabled(HttpRequest.HttpMethod.GET, false);
		HttpUtils.sHttpCache.setEnabled(HttpRequest.HttpMethod.POST, false);
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
		ImageLoaderConfiguration imageLoaderConfig = new ImageLoaderConfiguration.Builder(getApplicationContext())
				.defaultDisplayImageOptions(defaultOptions).build();
		// Must run before any displayImage call, such as the one in MyAdapter's setData, because
		// the loader needs this configuration first.
		ImageLoader.getInstance().init(imageLoaderConfig);
		File appFolder = new File(JFileKit.getDiskCacheDir(this) + "/log");
		if (!appFolder.exists()) {
			appFolder.mkdirs();
		}
		instance = this;
		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenW = dm.widthPixels;
		screenH = dm.heightPixels;
		cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		wifiMgr = (WifiManager) getSystemService(WIFI_SERVICE);
		try {
			appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			// Looks up "com.minelor.game" by name, with signatures. If either lookup fails, the
			// field stays null and startup continues.
			packageInfo = getPackageManager().getPackageInfo("com.minelor.game", PackageManager.GET_SIGNATURES);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Called last, after every field above has been set.
		getConfig();
	}

	/**
	 * 获取配置
	 */
	private void getConfig() {
		List<String> params = new ArrayList<String>();
		HttpConnent.get("config", params, false, new HttpConnent.HttpCallBack() {

			@Override
			public void onSuccess(String result) {
				// A null result keeps the current config; a JSON error is printed and also keeps
				// it.
				if (result != null) {
					try {
						config = Config.JsonToModel(new JSONObject(result));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			// The login, failure and error callbacks do nothing, so config keeps its current value
			// in those cases.
			@Override
			public void onLogin() {

			}

			@Override
			public void onFailure(HttpException e) {

			}

			@Override
			public void onError(String msg) {

			}
		});
	}

}
