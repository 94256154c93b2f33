// Stand-in for the xUtils 2 class of this name, written from this project's callers:
// send() and download() over HttpURLConnection (see http.HttpHandler), callbacks on the main thread.
package com.lidroid.xutils;

import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

public class HttpUtils {

	/** Nothing is cached: this only records the flags callers set. */
	public static final HttpCache sHttpCache = new HttpCache();

	public HttpUtils() {
	}

	public <T> void send(HttpRequest.HttpMethod method, String url, RequestParams params,
			RequestCallBack<T> callBack) {
		HttpHandler.start(method, url, params, null, false, callBack);
	}

	public <T> void send(HttpRequest.HttpMethod method, String url, RequestCallBack<T> callBack) {
		HttpHandler.start(method, url, null, null, false, callBack);
	}

	/** autoRename is accepted and ignored: the file always goes to target. */
	public HttpHandler<File> download(String url, String target, boolean autoResume, boolean autoRename,
			RequestCallBack<File> callBack) {
		return HttpHandler.start(HttpRequest.HttpMethod.GET, url, null, target, autoResume, callBack);
	}

	public static class HttpCache {

		private final Map<HttpRequest.HttpMethod, Boolean> enabled =
				new EnumMap<HttpRequest.HttpMethod, Boolean>(HttpRequest.HttpMethod.class);

		private HttpCache() {
		}

		public synchronized void setEnabled(HttpRequest.HttpMethod method, boolean enabled) {
			this.enabled.put(method, enabled);
		}
	}
}
