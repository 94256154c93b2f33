/*
 * Resolves a game's download address off the main thread. It reads Location headers one hop at a
 * time, stores the result in the model, and then posts the model back through the given Handler.
 */
package com.minelor.util;

import android.os.Handler;

import com.minelor.model.HotGameModel;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class UrlUtil {

	// 最多跟随的跳转次数
	private static final int MAX_HOPS = 5;

	/**
	 * 在子线程中跟随游戏地址的跳转，找到以"."+ext结尾的真实文件地址，
	 * 设置realUrl（找不到时用最后一个地址），再发送 what=1, obj=model 的消息
	 */
	public static void getCorrectHeaderField(final HotGameModel model, final String ext, final Handler handler) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				String url = model.getGame_url();
				// At most MAX_HOPS requests are made, because at i == MAX_HOPS the loop stops
				// before connecting.
				for (int i = 0; i <= MAX_HOPS && url != null; i++) {
					HttpURLConnection conn = null;
					try {
						URL u = new URL(url);
						// Example with ext "apk": a URL whose path is "/y.apk" stops at once,
						// without a request.
						if (u.getPath().endsWith("." + ext)) {
							break;
						}
						if (i == MAX_HOPS) {
							break;
						}
						conn = (HttpURLConnection) u.openConnection();
						// Redirects are followed by hand so that each intermediate address can be
						// checked for the extension.
						conn.setInstanceFollowRedirects(false);
						conn.setRequestMethod("GET");
						conn.setConnectTimeout(10000);
						conn.setReadTimeout(10000);
						conn.getResponseCode();
						String location = conn.getHeaderField("Location");
						if (location == null || location.length() == 0) {
							break;
						}
						// 相对地址按当前地址解析
						url = new URL(u, location).toString();
					} catch (IOException e) {
						// A bad URL (MalformedURLException is an IOException) or a network error
						// keeps the last address reached.
						e.printStackTrace();
						break;
					} finally {
						if (conn != null) {
							conn.disconnect();
						}
					}
				}
				// setRealUrl runs on the worker thread, and the Handler's thread receives the
				// model afterwards.
				model.setRealUrl(url);
				handler.obtainMessage(1, model).sendToTarget();
			}
		}).start();
	}
}
