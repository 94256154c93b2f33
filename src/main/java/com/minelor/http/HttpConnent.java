/*
 * Sends GET or POST requests to Const.url_base plus a path, packing all parameters into one "info"
 * value built by initParams. Both go through the application's shared httpUtils instance. A
 * transport failure goes straight to the caller's onFailure. When a reply arrives, the hasvalue
 * flag decides whether handleResult parses it as a JSON envelope and routes it to onLogin, onError
 * or onSuccess, or whether the raw body goes to onSuccess. HttpCallBack is the one interface
 * callers implement to receive every outcome.
 */
package com.minelor.http;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.minelor.application.LocalApplication;
import com.minelor.util.Const;
import com.minelor.util.EncryptUtil;
import com.minelor.util.L;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpConnent {

	// Joins the parameters with "|" and encrypts the result for the "info" field.
	public static String initParams(List<String> paramlist) {
		StringBuilder sb = new StringBuilder();
		// No separator follows the last item, so ["a","b","c"] joins to "a|b|c" and an empty list
		// gives an empty string.
		for (int i = 0; i < paramlist.size(); i++) {
			sb.append(paramlist.get(i));
			if (i != paramlist.size() - 1) {
				sb.append("|");
			}
		}
		// Logs the joined text before it is encrypted, so the log shows the readable parameters.
		L.d("" + sb.toString());
		return EncryptUtil.yihuojiami(sb.toString(), "");
	}

	public interface HttpCallBack {
		void onError(String msg);

		void onLogin();

		void onSuccess(String msg);

		void onFailure(HttpException e);
	}

	/**
	 * Routing by the "result" value: "login" calls onLogin; "error" calls onError with "msg" or
	 * ""; any other value calls onSuccess. A missing "result" key or text that is not a JSON
	 * object calls onError(""). Each reply therefore ends in one callback.
	 */
	public static void handleResult(String msg, HttpCallBack call) {
		L.d("" + msg);
		try {
			JSONObject json = new JSONObject(msg);
			if (json.has("result")) {
				if (json.getString("result").equals("login")) {
					call.onLogin();
				} else if (json.getString("result").equals("error")) {
					if (json.has("msg")) {
						call.onError(json.getString("msg"));
					} else {
						call.onError("");
					}
				} else {
					// "list" is checked before "msg", so a reply carrying both delivers only the
					// list; one carrying neither is treated as an error.
					if (json.has("list")) {
						call.onSuccess(json.getString("list"));
					} else if (json.has("msg")) {
						call.onSuccess(json.getString("msg"));
					} else {
						call.onError("");
					}
				}
			} else {
				call.onError("");
			}
		} catch (JSONException e) {
			call.onError("");
		}
	}

	public static void get(final String url, final List<String> paramlist,
			final boolean hasvalue, final HttpCallBack call) {
		RequestParams params = new RequestParams();
		String info = initParams(paramlist);
		// GET sends info in the query string; post below sends it in the request body.
		params.addQueryStringParameter("info", info);
		L.d("\u8bbf\u95ee\u5730\u5740\uff1a" + Const.url_base + url + "?info=" + info);
		LocalApplication
				.getInstance()
				.httpUtils
				.send(HttpRequest.HttpMethod.GET,
						Const.url_base + url, params,
						new RequestCallBack<String>() {

							@Override
							public void onFailure(HttpException e, String msg) {
								call.onFailure(e);
							}

							@Override
							public void onSuccess(ResponseInfo<String> result) {
								// With hasvalue false the body reaches onSuccess unparsed, so
								// onLogin and onError never fire and the caller must parse the
								// reply itself.
								if(hasvalue){
									handleResult(result.result, call);
								}else{
									call.onSuccess(result.result);
								}
								
							}
						});
	}

	public static void post(final String url, final List<String> paramlist,
			final boolean hasvalue, final HttpCallBack call) {
		RequestParams params = new RequestParams();
		String info = initParams(paramlist);
		params.addBodyParameter("info", info);
		// The log line prints a query-string form even though this request carries info in its
		// body.
		L.d("\u8bbf\u95ee\u5730\u5740\uff1a" + Const.url_base + url + "?info=" + info);
		LocalApplication
				.getInstance()
				.httpUtils
				.send(HttpRequest.HttpMethod.POST,
						Const.url_base + url, params,
						new RequestCallBack<String>() {
							@Override
							public void onFailure(HttpException e, String error) {
								call.onFailure(e);
							}

							@Override
							public void onSuccess(ResponseInfo<String> result) {
								if(hasvalue){
									handleResult(result.result, call);
								}else{
									call.onSuccess(result.result);
								}
							}
						});
	}

}
