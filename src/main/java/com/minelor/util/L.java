/*
 * Debug logging under one fixed tag; a null message is logged as the text "null".
 */
package com.minelor.util;

import android.util.Log;

/**
 * 日志
 */
public class L {

	private static final String TAG = "minelor";

	public static void d(String msg) {
		Log.d(TAG, msg == null ? "null" : msg);
	}
}
