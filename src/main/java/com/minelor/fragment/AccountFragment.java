/*
 * Shows the account screen: a header with avatar and phone number, and a fixed four-row menu that
 * opens account, gift, game and favourite screens. The login state is read from the stored userkey
 * preference. Rows that need a login, and the avatar, send users without a key to the login screen
 * with request code 1. A successful login comes back through onActivityResult, and every onResume
 * also runs initData. initData fetches the account, and refreshData then redraws the header.
 */
package com.minelor.fragment;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minelor.activity.AccountActivity;
import com.minelor.activity.LoginActivity;
import com.minelor.activity.MyFavActivity;
import com.minelor.activity.MyGameActivity;
import com.minelor.activity.MyGiftsActivity;
import com.minelor.adapter.CommonAdapter;
import com.minelor.adapter.ViewHolder;
import com.minelor.game.R;
import com.minelor.http.HttpConnent;
import com.minelor.model.MyItem;
import com.minelor.model.User;
import com.minelor.util.AppPreferences;
import com.minelor.util.JStringKit;
import com.minelor.view.GrapeListview;
import com.minelor.view.ToastMaker;
import com.umeng.analytics.MobclickAgent;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountFragment extends BaseFragment {
	@ViewInject(R.id.icon)
	CircleImageView icon;
	@ViewInject(R.id.phone)
	TextView phone;
	@ViewInject(R.id.list)
	GrapeListview list;
	private CommonAdapter<MyItem> adapter;
	private List<MyItem> datas = new ArrayList<MyItem>();
	/**
	 * Row labels, paired by index with icons. Both arrays must keep the same length and order,
	 * because initParams reads icons[i] for each texts[i] and the click switch maps positions 0 to
	 * 3 to these rows.
	 */
	String[] texts = { "账号管理", "我的礼包", "我的游戏", "我的收藏" };
	int[] icons = { R.drawable.setting1, R.drawable.setting2, R.drawable.setting3, R.drawable.setting4 };
	/**
	 * Replaced by the parsed server answer after each successful account request; refreshData
	 * reads only its icon URL.
	 */
	public User user = new User();

	/**
	 * Set to the newest instance in initParams so other code can reach it statically; nothing here
	 * clears it.
	 */
	public static AccountFragment fragment;

	@Override
	protected int getLayoutId() {
		return R.layout.account;
	}

	@Override
	protected void initParams() {

		fragment = this;
		for (int i = 0; i < texts.length; i++) {
			datas.add(new MyItem(icons[i], texts[i]));
		}
		adapter = new CommonAdapter<MyItem>(getActivity(), datas, R.layout.account_item) {

			@Override
			public void convert(ViewHolder helper, MyItem item) {

				helper.setImageResource(R.id.icon, item.getIcon());
				helper.setText(R.id.text, item.getText());
			}
		};
		list.setAdapter(adapter);
		// The menu is fixed at four rows, so the list never asks for more items.
		list.setHasMoreItems(false);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions 0, 1 and 3 need a stored userkey; without one they open login with
				// request code 1, which onActivityResult answers by reloading. Position 2 opens
				// the games screen with no login check.
				switch (position) {
				case 0:
					if (JStringKit.isBlank(AppPreferences.instance().getString("userkey"))) {
						Intent intent = new Intent(getActivity(), LoginActivity.class);
						startActivityForResult(intent, 1);
					} else {

						startActivity(new Intent(getActivity(), AccountActivity.class));
					}
					break;
				case 1:
					if (JStringKit.isBlank(AppPreferences.instance().getString("userkey"))) {
						Intent intent = new Intent(getActivity(), LoginActivity.class);
						startActivityForResult(intent, 1);
					} else {

						startActivity(new Intent(getActivity(), MyGiftsActivity.class));
					}
					break;
				case 2:
					Intent intent = new Intent(getActivity(), MyGameActivity.class);
					// Passes the endpoint path and heading to the opened screen as extras.
					intent.putExtra("action", "account/game");
					intent.putExtra("title", getResources().getText(R.string.my_game));
					startActivity(intent);

					break;

				case 3:
					if (JStringKit.isBlank(AppPreferences.instance().getString("userkey"))) {
						Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
						startActivityForResult(loginIntent, 1);
					} else {
						Intent favIntent = new Intent(getActivity(), MyFavActivity.class);
						favIntent.putExtra("action", "account/fav");
						favIntent.putExtra("title", getResources().getText(R.string.my_collection));
						startActivity(favIntent);
					}
					break;
				}
			}
		});

	}

	@OnClick({ R.id.icon })
	public void OnClick(View v) {
		switch (v.getId()) {

		case R.id.icon:
			// Tapping the avatar does the same as row 0.
			if (JStringKit.isBlank(AppPreferences.instance().getString("userkey"))) {
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				startActivityForResult(intent, 1);
			} else {

				startActivity(new Intent(getActivity(), AccountActivity.class));
			}

			break;
		default:
			break;
		}
	}

	/**
	 * Shows the logged-out header when userkey is blank. Otherwise it requests the account with
	 * phone then userkey as positional parameters, and on success swaps in the parsed User and
	 * redraws.
	 */
	public void initData() {

		if (JStringKit.isBlank(AppPreferences.instance().getString("userkey"))) {
			phone.setText("您还没有登录");
			icon.setImageResource(R.drawable.icon);
		} else {
			List<String> param = new ArrayList<String>();
			param.add(AppPreferences.instance().getString("phone"));
			param.add(AppPreferences.instance().getString("userkey"));
			HttpConnent.get("account", param, true, new HttpConnent.HttpCallBack() {

				@Override
				public void onSuccess(String result) {
					try {
						// A malformed body is only logged, so the previous user and header stay as
						// they were.
						user = User.JsonToModel(new JSONObject(result));
						refreshData();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onError(String msg) {
					ToastMaker.showLongToast(msg);
				}

				@Override
				public void onLogin() {
					// Opens login without a request code, so its result does not reach
					// onActivityResult; the next onResume reloads instead.
					getActivity().startActivity(new Intent(getActivity(), LoginActivity.class));
				}

				@Override
				public void onFailure(HttpException e) {
					ToastMaker.showLongToast(getActivity().getString(R.string.net_error));
				}

			});
		}
	}

	private void refreshData() {

		// A blank icon URL leaves the current image in place. The phone text comes from
		// preferences, not from the server answer.
		if (!JStringKit.isBlank(user.getUser_icon())) {
			ImageLoader.getInstance().displayImage(user.getUser_icon(), icon);
		}
		phone.setText(AppPreferences.instance().getString("phone"));

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a login started here that returns RESULT_OK refreshes the header.
		if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {
				initData();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		initData();
		MobclickAgent.onPageStart("AccountFragment");
	}

	@Override
	public void onPause() {

		super.onPause();
		MobclickAgent.onPageEnd("AccountFragment");
	}
}
