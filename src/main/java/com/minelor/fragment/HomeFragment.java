/*
 * Builds the home screen: a header of up to five ad banners and a list of gifts to claim.
 * initParams sets up the list adapter and the banner views, fills both from the "home" row cached
 * in the local database, then asks the server through getDatas, which refreshes the same views and
 * overwrites the cache on an "ok" reply. Claiming a gift goes through a code dialog and getGift,
 * which re-fetches the home data so item statuses update and then shows the gift code. Data is
 * also fetched again after a login returns RESULT_OK and on resume when
 * LocalApplication.userStatusChanged is set.
 */
package com.minelor.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.minelor.activity.GameDetailActivity;
import com.minelor.activity.GiftDetailsActivity;
import com.minelor.activity.GiftsActivity;
import com.minelor.activity.LoginActivity;
import com.minelor.activity.MainActivity;
import com.minelor.activity.MyGiftDetailActivity;
import com.minelor.activity.SearchActivity;
import com.minelor.activity.WebActivity;
import com.minelor.adapter.CommonAdapter;
import com.minelor.adapter.ViewHolder;
import com.minelor.application.LocalApplication;
import com.minelor.game.R;
import com.minelor.http.HttpConnent;
import com.minelor.model.HomeAdModel;
import com.minelor.model.HomeGiftModel;
import com.minelor.model.Setting;
import com.minelor.util.AppPreferences;
import com.minelor.util.ConstantsUtil;
import com.minelor.util.JStringKit;
import com.minelor.util.L;
import com.minelor.view.DialogMaker;
import com.minelor.view.GrapeListview;
import com.minelor.view.KenBurnsView;
import com.minelor.view.ToastMaker;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主页fragment
 * 
 */
public class HomeFragment extends BaseFragment {
	@ViewInject(R.id.Home_ListHead_top)
	KenBurnsView Home_ListHead_top;
	@ViewInject(R.id.Home_ListHead_top0)
	KenBurnsView Home_ListHead_top0;
	@ViewInject(R.id.Home_ListHead_top1)
	KenBurnsView Home_ListHead_top1;
	@ViewInject(R.id.Home_ListHead_top2)
	KenBurnsView Home_ListHead_top2;
	@ViewInject(R.id.Home_ListHead_top3)
	KenBurnsView Home_ListHead_top3;

	@ViewInject(R.id.Home_list)
	GrapeListview Home_list;

	/**
	 * Holds the five header views in a fixed order; initAds pairs ad i with element i, so the
	 * order they are added in initParams is the display order.
	 */
	private List<KenBurnsView> adViews = new ArrayList<KenBurnsView>();

	private CommonAdapter<HomeGiftModel> adapter;

	@ViewInject(R.id.Home_ListHead_SeeMore)
	LinearLayout seeMore;

	@ViewInject(R.id.search)
	TextView tvSearch;

	@ViewInject(R.id.search_layout)
	LinearLayout search;
	
	@ViewInject(R.id.account)
	ImageView account;

	private List<HomeAdModel> adDatas;

	/**
	 * The adapter holds this same list object, so it is cleared and refilled in place, never
	 * replaced.
	 */
	private List<HomeGiftModel> giftDatas;

	@Override
	protected int getLayoutId() {
		return R.layout.home;
	}

	/**
	 * Reads the first Setting row with key "home"; a database error counts as no cache. The stored
	 * value is a raw server response, so it is parsed as getDatas parses it. A missing "giftlist"
	 * throws after the ads were already applied, leaving the list unchanged. Callers must wait for
	 * initParams, which creates giftDatas and adapter.
	 */
	public void showCachedHome() {
		Setting cachedHome;
		try {
			cachedHome = LocalApplication.getInstance().dbUtils.findFirst(Selector.from(Setting.class).where("key", "=", "home"));
		} catch (DbException e) {
			cachedHome = null;
			e.printStackTrace();
		}
		if (cachedHome != null && !cachedHome.getValue().isEmpty()) {
			JSONObject json;
			try {
				json = new JSONObject(cachedHome.getValue());
				adDatas = HomeAdModel.JsonToArray(json.getJSONArray("adlist"));
				initAds(adDatas);
				giftDatas.clear();
				giftDatas.addAll(HomeGiftModel.JsonToArray(json.getJSONArray("giftlist")));
				adapter.notifyDataSetChanged();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void initParams() {
		giftDatas = new ArrayList<HomeGiftModel>();
		adapter = new CommonAdapter<HomeGiftModel>(getActivity(), giftDatas, R.layout.home_list_item) {

			@Override
			public void convert(ViewHolder helper, final HomeGiftModel item) {
				helper.setImageByUrl(R.id.Home_ListItem_giftIcon, item.getGift_icon());// 头像（动态加载）
				helper.setText(R.id.Home_ListItem_giftName, item.getGift_name());// 礼包标题
				helper.setText(R.id.Home_ListItem_info, item.getGift_info());// 礼包描述
				helper.setProgress(R.id.Home_ListItem_Progress, item.getGift_progress());// 礼包发放剩余百分比
				// The progress number is shown as a percentage: a progress of 40 shows as 剩余:40%.
				helper.setText(R.id.Home_ListItem_Progress_Text, "剩余:" + (item.getGift_progress()) + "%");
				switch (item.getRecommend()) {
				case ConstantsUtil.NOT_RECOMMENDED:
					// 不显示图标
					helper.setVisibility(R.id.Home_ListItem_recommend, View.GONE);
					break;
				case ConstantsUtil.RECOMMENDED:
					// 显示图标
					helper.setVisibility(R.id.Home_ListItem_recommend, View.VISIBLE);
					break;
				}
				switch (item.getStatus()) {
				case ConstantsUtil.NO_RECEIVE:
					// 可领取
					helper.setText(R.id.Home_ListItem_Status, R.string.recevie);
					helper.setBackground(R.id.Home_ListItem_Status, R.drawable.btn_frame_blue);
					helper.setTextColor(R.id.Home_ListItem_Status, getActivity().getResources().getColor(R.color.text_blue));
					helper.getView(R.id.Home_ListItem_Status).setEnabled(true);
					break;
				case ConstantsUtil.HAVE_RECEIVE:
					// 已领取
					helper.setText(R.id.Home_ListItem_Status, R.string.have_recevie);
					helper.setBackground(R.id.Home_ListItem_Status, R.drawable.btn_frame_gray);
					helper.setTextColor(R.id.Home_ListItem_Status, getActivity().getResources().getColor(R.color.text_grey));
					helper.getView(R.id.Home_ListItem_Status).setEnabled(false);
					break;
				case ConstantsUtil.HAVE_NO:
					// 库存不足
					helper.setText(R.id.Home_ListItem_Status, R.string.have_no);
					helper.setBackground(R.id.Home_ListItem_Status, R.drawable.btn_frame_gray);
					helper.setTextColor(R.id.Home_ListItem_Status, getActivity().getResources().getColor(R.color.text_grey));
					helper.getView(R.id.Home_ListItem_Status).setEnabled(false);
					break;
				}
				helper.getView(R.id.Home_ListItem_Status).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The user counts as logged in only when both the stored phone and userkey
						// are non-blank; otherwise LoginActivity starts with request code 1, which
						// onActivityResult answers with a reload.
						if (!(JStringKit.isBlank(AppPreferences.instance().getString("phone")) || JStringKit.isBlank(AppPreferences.instance().getString("userkey")))) {
							DialogMaker.showCodeDialog(getActivity(), new DialogMaker.CallBack() {

								@Override
								public void isRight(boolean right) {
									if (right) {
										getGift(item.getGift_id());
									}
								}
							});
						} else {
							startActivityForResult(new Intent(getActivity(), LoginActivity.class), 1);
						}
					}
				});
				helper.getView(R.id.layout).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Received gifts open the user's own gift detail and all others the
						// general gift detail, both keyed by gift_id.
						if (item.getStatus() == ConstantsUtil.HAVE_RECEIVE) {
							Intent i = new Intent(getActivity(), MyGiftDetailActivity.class);
							i.putExtra("gift_id", item.getGift_id());
							startActivity(i);
						} else {
							Intent i = new Intent(getActivity(), GiftDetailsActivity.class);
							i.putExtra("gift_id", item.getGift_id());
							startActivity(i);
						}
					}
				});
			}
		};
		Home_list.setAdapter(adapter);
		Home_list.setHasMoreItems(false);
		adViews.clear();
		adViews.add(Home_ListHead_top);
		adViews.add(Home_ListHead_top0);
		adViews.add(Home_ListHead_top1);
		adViews.add(Home_ListHead_top2);
		adViews.add(Home_ListHead_top3);
		Home_ListHead_top.setFocusable(true);
		Home_ListHead_top.setFocusableInTouchMode(true);
		Home_ListHead_top.requestFocus();
		// 加载从数据库获取的主页数据
		showCachedHome();
		// 加载服务器获取到的主页数据
		getDatas();
	}

	/**
	 * The xUtils annotation binds this to four views; both search views open SearchActivity, and
	 * the account icon switches MainActivity to tab 2 only when a MainActivity instance is
	 * registered.
	 */
	@OnClick({ R.id.Home_ListHead_SeeMore, R.id.search_layout, R.id.search, R.id.account })
	public void OnClick(View v) {
		switch (v.getId()) {
		case R.id.Home_ListHead_SeeMore:
			startActivity(new Intent(getActivity(), GiftsActivity.class));
			break;
		case R.id.account:
			if(MainActivity.activity!=null){
				MainActivity.activity.changeTab(2);
			}
			break;
		case R.id.search_layout:
			startActivity(new Intent(getActivity(), SearchActivity.class));
			break;
		case R.id.search:
			startActivity(new Intent(getActivity(), SearchActivity.class));
			break;
		}
	}

	/**
	 * Sends phone and userkey, possibly empty, to the "home" endpoint. On result "ok" the ads and
	 * gift list are replaced and the raw reply is saved as the "home" Setting for showCachedHome
	 * to show next time; "error" does nothing, "login" opens LoginActivity, and a reply without
	 * "result" shows a parameter error toast. A JSON error or a transport failure shows no
	 * message.
	 */
	private void getDatas() {
		List<String> params = new ArrayList<String>();
		params.add(AppPreferences.instance().getString("phone"));
		params.add(AppPreferences.instance().getString("userkey"));
		HttpConnent.get("home", params, false, new HttpConnent.HttpCallBack() {

			@Override
			public void onSuccess(String result) {
				L.d("结果：" + result);
				JSONObject json;
				try {
					json = new JSONObject(result);
					if (json.has("result")) {
						switch (json.getString("result")) {
						case "ok":// 有结果
							adDatas = HomeAdModel.JsonToArray(json.getJSONArray("adlist"));
							initAds(adDatas);
							giftDatas.clear();
							giftDatas.addAll(HomeGiftModel.JsonToArray(json.getJSONArray("giftlist")));
							adapter.notifyDataSetChanged();
							Setting homeCache = new Setting();
							homeCache.setKey("home");
							homeCache.setValue(result);
							try {
								// The old row is deleted before saving, so only one "home" row
								// exists and showCachedHome's findFirst reads the latest response.
								LocalApplication.getInstance().dbUtils.delete(Setting.class, WhereBuilder.b("key", "=", "home"));
								LocalApplication.getInstance().dbUtils.save(homeCache);
							} catch (DbException e) {
								e.printStackTrace();
							}
							break;
						case "error":// 出错，提示用户
							break;
						case "login":// 用户异地登录
							startActivity(new Intent(getActivity(), LoginActivity.class));
							break;
						}
					} else {
						ToastMaker.showLongToast(R.string.params_error);
					}
				} catch (JSONException e) {
				}
			}

			@Override
			public void onFailure(HttpException e) {

			}

			@Override
			public void onError(String msg) {
				ToastMaker.showShortToast(msg);
			}

			@Override
			public void onLogin() {
				startActivity(new Intent(getActivity(), LoginActivity.class));
			}
		});
	}

	/**
	 * Shows a wait dialog, and every callback dismisses it first. On success it reloads the home
	 * data so the claimed item's status changes, then shows the gift code in an alert whose first
	 * button copies it through the application's cmb clipboard and whose second only closes it.
	 */
	private void getGift(int giftId) {
		showWaitDialog(null, false, null);
		List<String> params = new ArrayList<String>();
		params.add(AppPreferences.instance().getString("phone"));
		params.add(AppPreferences.instance().getString("userkey"));
		params.add(giftId + "");
		HttpConnent.get("gift/get", params, true, new HttpConnent.HttpCallBack() {

			@Override
			public void onSuccess(String result) {
				dismissDialog();
				// 刷新列表，更新礼包领取状态
				getDatas();
				try {
					JSONObject jsonObject = new JSONObject(result);
					// getString throws when a key is absent, so the reply must carry both "msg"
					// and "code" or no code dialog appears.
					jsonObject.getString("msg");
					final String code = jsonObject.getString("code");
					showAlertDialog(null, "您的礼包已领取成功，请尽快使用。<br>礼包码:<font color=\"#fca258\">" + code + "</font>", new String[] { "复制礼包码", "返回" }, new DialogMaker.DialogCallBack() {

						@Override
						public void onCancelDialog(Dialog dialog, Object tag) {
						}

						@Override
						public void onButtonClicked(Dialog dialog, int position, Object tag) {
							switch (position) {
							case 0:
								LocalApplication.getInstance().cmb.setText(code);
								ToastMaker.showShortToast("已经复制到粘贴板");
								dialog.dismiss();
								break;
							case 1:
								dialog.dismiss();
								break;
							}
						}
					}, true, true, null);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(HttpException e) {
				dismissDialog();
				ToastMaker.showShortToast(R.string.net_error);
			}

			@Override
			public void onError(String msg) {
				dismissDialog();
				ToastMaker.showShortToast(msg);
			}

			@Override
			public void onLogin() {
				dismissDialog();
				startActivity(new Intent(getActivity(), LoginActivity.class));
			}
		});
	}

	/**
	 * Ad i goes into adViews.get(i), and only five views exist: ads past the fifth are not shown. A
	 * null list does nothing, and views past the ad count keep whatever they showed before.
	 */
	private void initAds(List<HomeAdModel> ads) {
		if (ads != null) {
			for (int i = 0; i < ads.size() && i < adViews.size(); i++) {
				final HomeAdModel model = ads.get(i);
				LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) adViews.get(i).getLayoutParams();
				// Each banner is a third of the screen width tall: a width of 1080 gives 360.
				linearParams.height = LocalApplication.screenW / 3;
				adViews.get(i).setLayoutParams(linearParams);
				adViews.get(i).setImageUrls(model.getAd_img(), model.getAd_img());
				adViews.get(i).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Type 1 opens the ad URL in WebActivity with the ad name as title, type 2
						// the game detail and type 3 the gift detail, both by the ad's id; any
						// other type does nothing.
						switch (model.getAd_type()) {
						case 1:
							Intent webIntent = new Intent(getActivity(), WebActivity.class);
							webIntent.putExtra("title", model.getAd_name());
							webIntent.putExtra("url", model.getAd_url());
							startActivity(webIntent);
							break;
						case 2:
							Intent gameIntent = new Intent(getActivity(), GameDetailActivity.class);
							gameIntent.putExtra("gameId", model.getId());
							startActivity(gameIntent);
							break;
						case 3:
							Intent giftIntent = new Intent(getActivity(), GiftDetailsActivity.class);
							giftIntent.putExtra("gift_id", model.getId());
							startActivity(giftIntent);
							break;
						}
					}
				});
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request 1, the login started from a claim tap, is handled; after a successful login
		// the data is reloaded so gift statuses match the user.
		switch (requestCode) {
		case 1:
			if (resultCode == Activity.RESULT_OK) {
				getDatas();
			}
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The flag is cleared before fetching, so one status change triggers a single reload.
		if (LocalApplication.userStatusChanged) {
			LocalApplication.userStatusChanged = false;
			getDatas();
		}
		// Analytics page tracking pairs this onPageStart with the onPageEnd in onPause, under the
		// same page name.
		MobclickAgent.onPageStart("HomeFragment"); 
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("HomeFragment"); 
	}
}
