/*
 * Settings screen that binds three checkboxes to boolean preferences, each defaulting to true and
 * written back as soon as it changes. On setup it fetches update data from Const.url_update[0] and
 * shows either a "latest version" note or the newer "android_version". Taps route to search,
 * feedback, an about page, a manual update check, or switching the main activity's tab.
 */
package com.minelor.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.minelor.activity.FeedBackActivity;
import com.minelor.activity.MainActivity;
import com.minelor.activity.SearchActivity;
import com.minelor.activity.WebActivity;
import com.minelor.application.LocalApplication;
import com.minelor.game.R;
import com.minelor.util.AppPreferences;
import com.minelor.util.AppUtils;
import com.minelor.util.Const;
import com.minelor.util.JUpdate;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class SettingFragment extends BaseFragment {

	@ViewInject(R.id.update_text)
	TextView update_text;

	@ViewInject(R.id.search)
	TextView tvSearch;

	@ViewInject(R.id.search_layout)
	LinearLayout search;

	@ViewInject(R.id.delete_apk)
	CheckBox deleteApk;

	@ViewInject(R.id.Gdownload)
	CheckBox goAheadDownload;

	@ViewInject(R.id.push)
	CheckBox push;

	@ViewInject(R.id.account)
	ImageView account;

	@ViewInject(R.id.feedback)
	RelativeLayout feedback;

	@ViewInject(R.id.about)
	RelativeLayout about;

	@ViewInject(R.id.checkUpdate)
	RelativeLayout checkUpdate;

	@Override
	protected int getLayoutId() {
		return R.layout.setting;
	}

	@Override
	protected void initParams() {
		// Reads the stored choices; a key never saved reads as true.
		goAheadDownload.setChecked(AppPreferences.instance().getBoolean(
				"key_go_head_download", true));
		deleteApk.setChecked(AppPreferences.instance().getBoolean(
				"key_delete_apk", true));
		push.setChecked(AppPreferences.instance().getBoolean("key_news", true));
		// Listeners are added after setChecked, so restoring the saved state does not write it
		// back.
		goAheadDownload
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						AppPreferences.instance().putBoolean(
								"key_go_head_download", isChecked);

					}
				});
		deleteApk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				AppPreferences.instance().putBoolean("key_delete_apk",
						isChecked);

			}
		});
		push.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				AppPreferences.instance().putBoolean("key_news", isChecked);

			}
		});

		// Failures are ignored, so update_text keeps its layout text when the request fails.
		LocalApplication
				.getInstance()
				.httpUtils
				.send(HttpRequest.HttpMethod.GET, Const.url_update[0],
						new RequestCallBack<String>() {

							@Override
							public void onFailure(HttpException error, String msg) {
							}

							@Override
							public void onSuccess(ResponseInfo<String> responseInfo) {
								try {
									// Any parse error or missing "android_version" falls into the
									// empty catch and leaves the text unchanged.
									JSONObject json = new JSONObject(responseInfo.result);
									String latestVersion = json
											.getString("android_version");
									// Exact string match of version names: "1.2" against "1.2.0"
									// counts as different and shows the latest-version label.
									if (latestVersion.equals(AppUtils
											.getVersionName(getActivity()))) {
										// 设置版本号
										update_text.setText("当前为最新版本");
									} else {
										update_text.setText("最新版本："
												+ json.getString("android_version"));
									}
								} catch (Exception e) {
								}
							}

						});
	}

	@OnClick({ R.id.search, R.id.search_layout, R.id.feedback, R.id.about,
			R.id.checkUpdate, R.id.account })
	public void OnClick(View view) {
		switch (view.getId()) {
		case R.id.account:
			// Only switches when the static MainActivity.activity is set; otherwise the tap does
			// nothing.
			if (MainActivity.activity != null)
				MainActivity.activity.changeTab(2);
			break;
		// The search row and the search text both open SearchActivity.
		case R.id.search_layout:
			startActivity(new Intent(getActivity(), SearchActivity.class));
			break;
		case R.id.search:
			startActivity(new Intent(getActivity(), SearchActivity.class));
			break;
		case R.id.feedback:
			Intent intent = new Intent(getActivity(), FeedBackActivity.class);
			startActivity(intent);
			break;

		case R.id.about:
			// Reuses the intent variable declared in the feedback case, since all cases share one
			// scope; WebActivity reads the title and url extras.
			intent = new Intent(getActivity(), WebActivity.class);
			intent.putExtra("title", "关于");
			intent.putExtra("url", LocalApplication.getInstance().config
					.getAbout());
			startActivity(intent);
			break;
		case R.id.checkUpdate:
			// Starts a manual update check through JUpdate.
			new JUpdate(getActivity()).check(null);
			break;
		default:
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPageEnd in onPause for page-time analytics.
		MobclickAgent.onPageStart("SettingFragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SettingFragment");
	}
}
