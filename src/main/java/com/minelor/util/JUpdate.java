/*
 * Checks for an app update. check sends a GET to the first update URL through the shared xUtils
 * HttpUtils, reads android_version and android_url from the JSON reply, and compares the version
 * with the installed versionName. Equal versions show a toast. Any other version opens a
 * two-button dialog whose first button starts UpdateService with the download URL. Request
 * failures are only logged.
 */
package com.minelor.util;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.minelor.application.LocalApplication;
import com.minelor.service.UpdateService;
import com.minelor.view.DialogMaker;
import com.minelor.view.ToastMaker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 检查更新
 */
public class JUpdate {

	private Context context;

	public JUpdate(Context context) {
		this.context = context;
	}

	/**
	 * 请求版本信息；版本不同则提示更新，否则提示已是最新版本
	 *
	 * @param tag
	 *            交给更新对话框的tag，可为null
	 */
	public void check(final Object tag) {
		LocalApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.GET, Const.url_update[0],
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject json = new JSONObject(responseInfo.result);
							String version = json.getString("android_version");
							final String url = json.getString("android_url");
							// An exact string comparison: any difference, including a lower remote
							// version, counts as an update.
							if (version.equals(AppUtils.getVersionName(context))) {
								ToastMaker.showShortToast("当前为最新版本");
								return;
							}
							// context is used to build an AlertDialog, so it needs to be an
							// Activity context.
							DialogMaker.showCommonAlertDialog(context, "发现新版本", "最新版本：" + version,
									new String[] { "立即更新", "以后再说" }, new DialogMaker.DialogCallBack() {

										@Override
										public void onButtonClicked(Dialog dialog, int position, Object tag) {
											// Position 0 is the first button in the array, the
											// update button; the other button only closes the
											// dialog.
											if (position == 0) {
												Intent intent = new Intent(context, UpdateService.class);
												intent.putExtra(UpdateService.KEY_URL, url);
												context.startService(intent);
											}
											dialog.dismiss();
										}

										@Override
										public void onCancelDialog(Dialog dialog, Object tag) {
										}
									}, true, true, tag);
						} catch (JSONException e) {
							// A reply missing either key ends here, with no toast and no dialog.
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						L.d("检查更新失败" + msg);
					}
				});
	}
}
