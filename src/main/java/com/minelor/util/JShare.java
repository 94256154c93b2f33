/*
 * Sends the stored text to another app through an ACTION_SEND plain-text intent wrapped in a
 * chooser, started from the given activity when show is called.
 */
package com.minelor.util;

import android.app.Activity;
import android.content.Intent;

/**
 * 通过系统分享面板分享文字
 */
public class JShare {

	private Activity activity;
	private String text;

	public JShare(Activity activity, String text) {
		this.activity = activity;
		this.text = text;
	}

	public void show() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		activity.startActivity(Intent.createChooser(intent, "分享"));
	}
}
