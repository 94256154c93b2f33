/*
 * Network queries: the Wi-Fi MAC address read through the application's WifiManager, and whether
 * the active connection is Wi-Fi.
 */
package com.minelor.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.minelor.application.LocalApplication;

public class NetWorkUtil {

	// 取不到时的默认MAC（JReport要取后4位）
	private static final String DEFAULT_MAC = "02:00:00:00:00:00";

	public static String getMacAddress() {
		String mac = null;
		WifiManager wifiMgr = LocalApplication.getInstance().wifiMgr;
		if (wifiMgr != null) {
			WifiInfo info = wifiMgr.getConnectionInfo();
			if (info != null) {
				mac = info.getMacAddress();
			}
		}
		// A missing result, or one shorter than 4 characters, is replaced, so callers always get
		// at least 4 characters.
		if (mac == null || mac.length() < 4) {
			mac = DEFAULT_MAC;
		}
		return mac;
	}

	/**
	 * 当前网络是否为WiFi
	 */
	public static boolean isWifi(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo is null when there is no connection, which reports false.
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
