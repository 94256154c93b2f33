/*
 * Shows short or long toasts, from text or a string resource, with the context held in
 * BaseApplication.applicationContext; every call goes through show, which does nothing while that
 * context or the text is null.
 */
package com.minelor.view;

import android.content.Context;
import android.widget.Toast;

import com.minelor.application.BaseApplication;

/**
 * Toast 工具类，使用 Application 的 Context，任何地方都可以直接调用。
 */
public class ToastMaker {

	public static void showShortToast(String msg) {
		show(msg, Toast.LENGTH_SHORT);
	}

	public static void showShortToast(int resId) {
		// Checked here as well, because resolving the resource needs the context before show can
		// check it.
		Context context = BaseApplication.applicationContext;
		if (context != null) {
			show(context.getString(resId), Toast.LENGTH_SHORT);
		}
	}

	public static void showLongToast(String msg) {
		show(msg, Toast.LENGTH_LONG);
	}

	public static void showLongToast(int resId) {
		Context context = BaseApplication.applicationContext;
		if (context != null) {
			show(context.getString(resId), Toast.LENGTH_LONG);
		}
	}

	private static void show(String msg, int duration) {
		Context context = BaseApplication.applicationContext;
		if (context == null || msg == null) {
			return;
		}
		Toast.makeText(context, msg, duration).show();
	}
}
