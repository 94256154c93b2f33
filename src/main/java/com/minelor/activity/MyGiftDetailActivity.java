/*
 * Shows one gift's details, lets the user copy its code, and downloads, pauses, resumes or
 * launches the game tied to it. initParams reads the gift id from the intent, calls initData and
 * registers mReceiver for DownloadService broadcasts. initData fetches the gift from the server,
 * fills the views from the parsed GiftDetailModel and calls refreshBtn. The shared model field
 * holds the game's download status and progress: install clicks, the mobile-data dialog and
 * broadcasts all change it, and refreshBtn redraws the button from it. A login prompt returns
 * through onActivityResult with request code 1 to reload.
 */
package com.minelor.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minelor.application.LocalApplication;
import com.minelor.download.DownloadService;
import com.minelor.game.R;
import com.minelor.http.HttpConnent;
import com.minelor.model.GiftDetailModel;
import com.minelor.model.HotGameModel;
import com.minelor.util.AppPreferences;
import com.minelor.util.ConstantsUtil;
import com.minelor.util.JReport;
import com.minelor.util.L;
import com.minelor.util.NetWorkUtil;
import com.minelor.view.DialogMaker;
import com.minelor.view.ToastMaker;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MyGiftDetailActivity extends BaseActivity {
	@ViewInject(R.id.back)
	LinearLayout back;
	@ViewInject(R.id.title)
	TextView title;
	@ViewInject(R.id.Home_ListItem_giftIcon)
	ImageView giftIcon;
	@ViewInject(R.id.Home_ListItem_giftName)
	TextView giftName;
	@ViewInject(R.id.Home_ListItem_info)
	TextView giftInfo;
	@ViewInject(R.id.Home_ListItem_recommend)
	TextView recommend;
	@ViewInject(R.id.Home_ListItem_Progress)
	ProgressBar giftProgress;
	@ViewInject(R.id.Home_ListItem_Status)
	TextView status;
	@ViewInject(R.id.Home_ListItem_Progress_Text)
	TextView tv_progress;
	@ViewInject(R.id.tv_gift_end_time)
	TextView giftEndTime;
	@ViewInject(R.id.tv_gift_info)
	TextView tv_giftInfo;
	@ViewInject(R.id.tv_gift_time)
	TextView giftTime;
	@ViewInject(R.id.tv_gift_use)
	TextView giftUse;
	@ViewInject(R.id.activie_code)
	TextView giftCode;
	@ViewInject(R.id.copy)
	TextView copy;
	@ViewInject(R.id.progress)
	ProgressBar downloadProgress;
	@ViewInject(R.id.installBtn)
	TextView btn_install;
	@ViewInject(R.id.loading)
	LinearLayout loading;
	private String code;
	/**
	 * Starts as the intent's gift id and is replaced by the id in the server's response once it
	 * loads.
	 */
	private int giftId;
	/**
	 * Null until the first successful response; onClick and mReceiver check for null before using
	 * it, and startCommand, doDownload and refreshBtn rely on that.
	 */
	private GiftDetailModel model;

	@Override
	protected int getLayoutId() {
		return R.layout.my_gift_detail;
	}

	@Override
	protected void initParams() {
		// Bundle.getInt yields 0 when the "gift_id" key is absent.
		giftId = getIntent().getExtras().getInt("gift_id");
		JReport.report(JReport.GIFT_DETAIL, giftId);
		L.d("gift_id:" + giftId);
		title.setText(R.string.gift_detail);
		initData();
		// Registered once, as onDestroy unregisters once; the install button follows downloads
		// while another screen is on top.
		registerReceiver(mReceiver, DownloadService.stateFilter());
	}

	private void initData() {
		showLoading();
		// The list is positional: phone, then userkey, then gift id.
		List<String> params = new ArrayList<String>();
		params.add(AppPreferences.instance().getString("phone"));
		params.add(AppPreferences.instance().getString("userkey"));
		params.add(giftId + "");
		HttpConnent.get("account/giftinfo", params, true,
				new HttpConnent.HttpCallBack() {
					@Override
					public void onSuccess(String result) {
						// The loading view is hidden before parsing, so it goes away even when the
						// JSON fails to parse; on JSONException only the stack trace is printed
						// and the views keep their earlier content.
						hideLoading();
						try {
							JSONObject jsonObject = new JSONObject(result);
							model = GiftDetailModel.JsonToModel(jsonObject);
							ImageLoader.getInstance().displayImage(
									model.getGift_icon(), giftIcon);
							giftName.setText(model.getGift_name());
							giftInfo.setText(model.getGift_info());
							tv_giftInfo.setText(model.getGift_info());
							// The same value drives the bar and the "remaining" label, e.g. 40
							// gives a bar at 40 and the text "剩余:40%".
							giftProgress.setProgress(model.getGift_progress());
							tv_progress.setText("剩余:"
									+ model.getGift_progress() + "%");
							giftTime.setText(model.getGift_time());
							giftEndTime.setText(model.getGift_end_time());
							giftUse.setText(model.getGift_use());
							giftId = model.getGift_id();
							giftCode.setText(model.getGift_code());
							// Runs after model is assigned, because refreshBtn reads its game
							// status and progress.
							refreshBtn();
							// There is no default branch, so an unknown status leaves the status
							// view as the layout set it.
							switch (model.getStatus()) {
							case ConstantsUtil.NO_RECEIVE:
								status.setText(R.string.recevie);
								status.setBackgroundResource(R.drawable.btn_frame_blue);
								status.setTextColor(getResources().getColor(
										R.color.text_blue));
								status.setEnabled(true);
								break;
							case ConstantsUtil.HAVE_RECEIVE:
								status.setText(R.string.have_recevie);
								status.setBackgroundResource(R.drawable.btn_frame_gray);
								status.setTextColor(getResources().getColor(
										R.color.text_grey));
								status.setEnabled(false);
								break;
							case ConstantsUtil.HAVE_NO:
								status.setText(R.string.have_no);
								status.setBackgroundResource(R.drawable.btn_frame_gray);
								status.setTextColor(getResources().getColor(
										R.color.text_grey));
								status.setEnabled(false);
								break;
							}
							JReport.report(2, model.getGift_id());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onError(String msg) {
						hideLoading();
						ToastMaker.showShortToast(msg);
					}

					@Override
					public void onLogin() {
						hideLoading();
						// Request code 1 is the one onActivityResult checks before reloading.
						startActivityForResult(new Intent(
								MyGiftDetailActivity.this, LoginActivity.class),
								1);
					}

					@Override
					public void onFailure(HttpException e) {
						hideLoading();
						ToastMaker.showShortToast(R.string.net_error);
					}
				});
	}

	@OnClick({ R.id.installBtn, R.id.copy, R.id.back })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.installBtn:
			// WAITING or FAIL starts a download, LOADING stops it and marks it STOP at once, STOP
			// restarts it, and INSTALLED launches the game; any other status, such as FINISH, only
			// redraws the button.
			if (model != null) {
				if (model.getGamestatus() == HotGameModel.WAITING
						|| model.getGamestatus() == HotGameModel.FAIL) {
					startCommand("action_start");
				} else if (model.getGamestatus() == HotGameModel.LOADING) {
					startCommand("action_stop");
					model.setGamestatus(HotGameModel.STOP);
				} else if (model.getGamestatus() == HotGameModel.STOP) {
					startCommand("action_start");
				} else if (model.getGamestatus() == HotGameModel.INSTALLED) {
					Intent intent = LocalApplication.getInstance().packageManager
							.getLaunchIntentForPackage(model.getGame_package());
					// With no launch intent for the package, break leaves the switch without
					// calling refreshBtn.
					if (null == intent) {
						break;
					}
					startActivity(intent);
				}
				// When startCommand opened the mobile-data dialog, the status is not yet changed
				// here, so the button keeps its old look until the user picks an option and
				// broadcasts arrive.
				refreshBtn();
			}
			break;
		case R.id.copy:
			if (model != null) {
				showAlertDialog(
						null,
						model.getGift_code(),
						new String[] { "复制礼包码", "返回" },
						true,
						true,
						null);
			}
			break;
		case R.id.back:
			finish();
			break;
		}
	}

	/**
	 * Locks on this activity. Only "action_start" can open the warning dialog; every other action
	 * goes straight to the service.
	 */
	private synchronized void startCommand(final String action) {
		if (action.equals("action_start")) {
			// The dialog appears only when the device is not on Wi-Fi and the
			// "key_go_head_download" preference is true; otherwise the download starts at once.
			if (!NetWorkUtil.isWifi(this)
					&& AppPreferences.instance().getBoolean(
							"key_go_head_download", false)) {
				showAlertDialog(
						getResources().getString(R.string.remind),
						getResources().getString(R.string.remind_content),
						new String[] {
								getResources().getString(R.string.go_ahead),
								getResources().getString(R.string.cancel) },
						new DialogMaker.DialogCallBack() {
							@Override
							public void onButtonClicked(Dialog dialog,
									int position, Object tag)
									throws JSONException {
								switch (position) {
								// Position 0 is the go-ahead label and position 1 is cancel,
								// matching the order of the labels array.
								case 0:
									doDownload(action);
									model.setGamestatus(HotGameModel.LOADING);
									break;
								case 1:
									dialog.dismiss();
									break;
								}
							}

							@Override
							public void onCancelDialog(Dialog dialog,
									Object tag) {

							}
						}, true, true, null);
			} else {
				// The status becomes LOADING before the service is started, so the following
				// refreshBtn in onClick shows the progress look.
				model.setGamestatus(HotGameModel.LOADING);
				doDownload(action);
			}
		} else {
			doDownload(action);
		}
	}

	/**
	 * Sends the action, either "action_start" or "action_stop", to DownloadService together with
	 * the model converted to a game model under "fileInfo".
	 */
	private void doDownload(String action) {
		Intent intent = new Intent(this, DownloadService.class);
		intent.setAction(action);
		intent.putExtra("fileInfo", GiftDetailModel.GiftModel2GameModel(model));
		startService(intent);
	}

	// 更新按钮状态
	private void refreshBtn() {
		// WAITING and FINISH both show the install label with an empty bar. For LOADING with
		// progress 65 the button reads "65%" on a blue frame and the bar sits at 65.
		if (model.getGamestatus() == HotGameModel.WAITING
				|| model.getGamestatus() == HotGameModel.FINISH) {
			btn_install.setBackgroundResource(R.drawable.btn_continue);
			btn_install.setText("安装");
			downloadProgress.setProgress(0);
			btn_install.setTextColor(getResources().getColor(R.color.text_white));
		} else if (model.getGamestatus() == HotGameModel.LOADING) {
			btn_install.setText(model.getProgress() + "%");
			downloadProgress.setProgress(model.getProgress());
			btn_install.setBackgroundResource(R.drawable.btn_frame_blue);
			btn_install.setTextColor(getResources().getColor(R.color.text_blue));
		} else if (model.getGamestatus() == HotGameModel.STOP) {
			btn_install.setBackgroundResource(R.drawable.btn_continue);
			btn_install.setText("继续");
			downloadProgress.setProgress(model.getProgress());
			btn_install.setTextColor(getResources().getColor(R.color.text_white));
		} else if (model.getGamestatus() == HotGameModel.FAIL) {
			btn_install.setBackgroundResource(R.drawable.btn_orange);
			btn_install.setText("重试");
			downloadProgress.setProgress(0);
			btn_install.setTextColor(getResources().getColor(R.color.text_white));
		} else if (model.getGamestatus() == HotGameModel.INSTALLED) {
			btn_install.setBackgroundResource(R.drawable.btn_orange);
			btn_install.setText("去玩");
			downloadProgress.setProgress(0);
			btn_install.setTextColor(getResources().getColor(R.color.text_white));
		}
	}

	@Override
	public void onButtonClicked(Dialog dialog, int position, Object tag) {
		super.onButtonClicked(dialog, position, tag);
		switch (position) {
		case 0:
			LocalApplication.getInstance().cmb.setText(model.getGift_code());
			ToastMaker.showShortToast("已经复制到粘贴板");
			dialog.dismiss();
			break;
		case 1:
			dialog.dismiss();
			break;
		}
	}

	public void onResume() {
		super.onResume();
		// Paired with MobclickAgent.onPause in onPause.
		MobclickAgent.onResume(this);// umeng分析
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reloads only after the login screen started with request code 1 reports RESULT_OK.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			initData();
		}
	}

	public void onDestroy() {
		super.onDestroy();
		// Pairs with the single registration in initParams.
		unregisterReceiver(mReceiver);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);// umeng分析
	}

	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing id reads as 0. Broadcasts are matched on the model's game id, not the gift
			// id, so events for other games are ignored.
			int id = intent.getIntExtra("id", 0);
			if (model != null && id == model.getGame_id()) {
				// An update with finished=30 stores progress 30, forces LOADING and shows "30%";
				// refreshBtn then writes the same text and bar value again.
				if ("action_update".equals(intent.getAction())) {
					int finished = intent.getIntExtra("finished", 0);
					model.setGamestatus(HotGameModel.LOADING);
					model.setProgress(finished);
					btn_install.setText(finished + "%");
					downloadProgress.setProgress(finished);
					refreshBtn();
				} else if ("action_stop".equals(intent.getAction())) {
					model.setGamestatus(HotGameModel.STOP);
					refreshBtn();
				} else if ("action_fail".equals(intent.getAction())) {
					model.setGamestatus(HotGameModel.FAIL);
					refreshBtn();
				} else if ("action_finished".equals(intent.getAction())
						|| "action_uninstall".equals(intent.getAction())) {
					model.setGamestatus(HotGameModel.WAITING);
					refreshBtn();
				} else if ("action_resume".equals(intent.getAction())) {
					model.setGamestatus(HotGameModel.LOADING);
					refreshBtn();
				} else if ("action_install".equals(intent.getAction())) {
					model.setGamestatus(HotGameModel.INSTALLED);
					refreshBtn();
				}
			}
		}
	};

	private void showLoading() {
		loading.setVisibility(View.VISIBLE);
	}

	private void hideLoading() {
		// GONE also removes the view's space from the layout, unlike INVISIBLE.
		loading.setVisibility(View.GONE);
	}
}
