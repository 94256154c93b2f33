/*
 * Reports user events to the server: report handles generic events and reportgame handles game
 * events, adding a package name. Both build the same ordered list of device, subscriber, phone,
 * channel and signature fields, a timestamp with an MD5 token, then type and id. They post it
 * through HttpConnent, and the callbacks only log the outcome.
 */
package com.minelor.util;

import android.os.Build;

import com.lidroid.xutils.exception.HttpException;
import com.minelor.application.LocalApplication;
import com.minelor.http.HttpConnent;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class JReport {

	/**
	 * The code groups reuse values: START and DOWNLOAD are both 0, and INSTALL and GAME_DETAIL are
	 * both 2.
	 */
	public static final int START = 0, STOP = 1; // 监控服务器类型

	public static final int DOWNLOAD = 0, OPEN = 1, INSTALL = 2, UNINSTALL = 3; // 监控系统行为

	public static final int GAME_DETAIL = 2, GIFT_DETAIL = 3;// 查看游戏礼包详情

	/**
	 * 上报监控行为
	 * 
	 * @param type
	 *            上报类型
	 * @param id
	 *            上报对象
	 */
	public static void report(int type, int id) {
		// List order fixes each field's position in the post, so inserting or reordering a field
		// shifts every later one.
		List<String> values = new ArrayList<String>();
		values.add(Build.MODEL);
		values.add(LocalApplication.getInstance().telephonyManager
				.getSubscriberId());
		values.add(LocalApplication.getInstance().telephonyManager
				.getDeviceId());
		values.add(NetWorkUtil.getMacAddress());
		values.add(AppPreferences.instance().getString(
				ConstantsUtil.KEY_PHONE));
		values.add(LocalApplication.getInstance().appInfo.metaData
				.getString("CHANNEL"));
		// signatures[0] needs packageInfo to hold at least one signature.
		values.add(TextUtil
				.getMessageDigest(LocalApplication.getInstance().packageInfo.signatures[0]
						.toByteArray()));
		String time = DateTime.now().toString("yyyyMMddHHmmss");// one clock read for the time and its token
		values.add(time);
		// The token is the MD5 of the MAC's last four characters followed by the time, so a MAC
		// ending 1a:2b hashes a:2b plus the timestamp. A MAC shorter than four characters makes
		// substring throw.
		values.add(EncryptUtil.getMd5Value(NetWorkUtil.getMacAddress().substring(
				NetWorkUtil.getMacAddress().length() - 4,
				NetWorkUtil.getMacAddress().length())
				+ time));
		values.add(Build.BRAND);
		values.add(Build.VERSION.SDK_INT + "");
		values.add(type + "");
		values.add(id + "");

		// Each outcome is only logged, with no retry, and onLogin does nothing.
		HttpConnent.post(ConstantsUtil.ACTION_REPORT, values, true,
					new HttpConnent.HttpCallBack() {

						@Override
						public void onSuccess(String result) {
							L.d("上报成功" + result);
						}

						@Override
						public void onError(String msg) {
							L.d("上报失败" + msg);
						}

						@Override
						public void onLogin() {
						}

						@Override
						public void onFailure(HttpException e) {
							L.d("上报出错");
						}
					});
	}

	/**
	 * 上报游戏使用情况
	 * 
	 * @param type
	 *            上报类型
	 * @param id
	 *            上报对象
	 * @param packageName
	 *            游戏包名
	 */
	public static void reportgame(int type, int id, String packageName) {
		// Same fields in the same order as report, with the package name appended last.
		List<String> values = new ArrayList<String>();
		values.add(Build.MODEL);
		values.add(LocalApplication.getInstance().telephonyManager
				.getSubscriberId());
		values.add(LocalApplication.getInstance().telephonyManager
				.getDeviceId());
		values.add(NetWorkUtil.getMacAddress());
		values.add(AppPreferences.instance().getString(
				ConstantsUtil.KEY_PHONE));
		values.add(LocalApplication.getInstance().appInfo.metaData
				.getString("CHANNEL"));
		values.add(TextUtil
				.getMessageDigest(LocalApplication.getInstance().packageInfo.signatures[0]
						.toByteArray()));
		String time = DateTime.now().toString("yyyyMMddHHmmss");// one clock read for the time and its token
		values.add(time);
		values.add(EncryptUtil.getMd5Value(NetWorkUtil.getMacAddress().substring(
				NetWorkUtil.getMacAddress().length() - 4,
				NetWorkUtil.getMacAddress().length())
				+ time));
		values.add(Build.BRAND);
		values.add(Build.VERSION.SDK_INT + "");
		values.add(type + "");
		values.add(id + "");
		values.add(packageName);

		// Posted to the game endpoint, with the same log-only callbacks as report.
		HttpConnent.post(ConstantsUtil.ACTION_REPORT_GAME, values, true,
				new HttpConnent.HttpCallBack() {

					@Override
					public void onSuccess(String result) {
						L.d("上报成功" + result);
					}

					@Override
					public void onError(String msg) {
						L.d("上报失败" + msg);
					}

					@Override
					public void onLogin() {
					}

					@Override
					public void onFailure(HttpException e) {
						L.d("上报出错");
					}
				});
	}

}
