/*
 * At process start, publishes the application context in a static field and opens the private
 * "local_kv" preferences for subclasses to use.
 */
package com.minelor.application;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

public abstract class BaseApplication extends Application {

	public static final String TAG = "Application";
	public static Context applicationContext;
	public SharedPreferences sharedPreferences;

	@Override
	public void onCreate() {
		super.onCreate();
		applicationContext = getApplicationContext();
		sharedPreferences = getSharedPreferences("local_kv", Context.MODE_PRIVATE);
	}

}
