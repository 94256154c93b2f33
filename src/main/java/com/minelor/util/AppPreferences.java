/*
 * Lazily created singleton over the private "local_kv" SharedPreferences file. Every read or write
 * fetches the file through BaseApplication.applicationContext, which must already be set when it
 * is called. Writes use commit, so they finish synchronously on the calling thread.
 */
package com.minelor.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.minelor.application.BaseApplication;

/**
 * 本地键值存储（"local_kv"）
 */
public class AppPreferences {

	private static AppPreferences instance = null;

	public static AppPreferences instance() {
		if (instance == null) {
			instance = new AppPreferences();
		}
		return instance;
	}

	private AppPreferences() {
	}

	// The same file as BaseApplication.sharedPreferences; read through the static context.
	private SharedPreferences prefs() {
		return BaseApplication.applicationContext.getSharedPreferences("local_kv", Context.MODE_PRIVATE);
	}

	/**
	 * 未设置时返回""
	 */
	public String getString(String key) {
		return prefs().getString(key, "");
	}

	public void putString(String key, String value) {
		prefs().edit().putString(key, value).commit();
	}

	/**
	 * def is returned when the key has never been stored.
	 */
	public boolean getBoolean(String key, boolean def) {
		return prefs().getBoolean(key, def);
	}

	public void putBoolean(String key, boolean value) {
		prefs().edit().putBoolean(key, value).commit();
	}
}
