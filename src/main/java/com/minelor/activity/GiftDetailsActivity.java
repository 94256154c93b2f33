/*
 * Shows the details of one gift pack, lets a logged-in user claim it, and drives the download and
 * install button for the game tied to it. initData fetches "gift/info" with the stored phone, user
 * key and gift id, fills the views, and sets both the claim status and the install button from
 * model. Every later action reads that model. A claim goes through a code dialog and then
 * "gift/get", which reloads the details and shows the returned code with a copy option. Install
 * clicks become DownloadService intents, and a receiver limited to the model's game id updates its
 * status and redraws the button.
 */
package com.minelor.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.ClipboardManager;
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
import com.minelor.util.JStringKit;
import com.minelor.util.NetWorkUtil;
import com.minelor.view.DialogMaker;
import com.minelor.view.ToastMaker;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GiftDetailsActivity extends BaseActivity {

    /**
     * Null until the first details answer is parsed; the install click and the receiver check for
     * null before using it.
     */
    private GiftDetailModel model;
    /**
     * Starts from the "gift_id" extra and is replaced by the id the server returns, which later
     * claims then use.
     */
    private int giftId;
    /**
     * Code returned by the last successful claim, copied to the clipboard by the dialog's first
     * button.
     */
    private String code;

    @ViewInject(R.id.back)
    LinearLayout back;

    @ViewInject(R.id.loading)
    LinearLayout loading;

    @ViewInject(R.id.title)
    TextView title;

    // -------------头部
    @ViewInject(R.id.Home_ListItem_giftIcon)
    ImageView giftIcon;

    @ViewInject(R.id.Home_ListItem_giftName)
    TextView giftName;

    @ViewInject(R.id.Home_ListItem_info)
    TextView giftInfo;

    /**
     * Bar for the share of the gift still left, separate from downloadProgress, which tracks the
     * game download.
     */
    @ViewInject(R.id.Home_ListItem_Progress)
    ProgressBar giftProgress;
    
    @ViewInject(R.id.progress)
    ProgressBar downloadProgress;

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

    @ViewInject(R.id.installBtn)
    TextView btn_install;

    @ViewInject(R.id.Home_ListItem_recommend)
    TextView recommend;

    @ViewInject(R.id.Home_ListItem_Status)
    TextView status;

    @Override
    protected int getLayoutId() {
        return R.layout.gift_details;
    }

    @Override
    protected void initParams() {
        // The launching intent must carry extras, otherwise getExtras() returns null and this line
        // throws.
        giftId = getIntent().getExtras().getInt("gift_id");
        title.setText(R.string.gift_detail);

        initData();
        // Registered once, as onDestroy unregisters once; the install button follows downloads
        // while another screen is on top.
        registerReceiver(mReceiver, DownloadService.stateFilter());
    }

    /**
     * Re-run after a claim and after a login that returned RESULT_OK, so the status button always
     * reflects the server's view.
     */
    private void initData() {

        showLoading();
        List<String> param = new ArrayList<String>();
        // Credentials come from preferences, followed by the gift id, in this order.
        param.add(AppPreferences.instance().getString("phone"));
        param.add(AppPreferences.instance().getString("userkey"));
        param.add(giftId + "");
        HttpConnent.get("gift/info", param, true, new HttpConnent.HttpCallBack() {
            @Override
            public void onSuccess(String result) {
                hideLoading();
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    model = GiftDetailModel.JsonToModel(jsonObject);
                    ImageLoader.getInstance().displayImage(
                            model.getGift_icon(), giftIcon);
                    giftName.setText(model.getGift_name());
                    giftInfo.setText(model.getGift_info());
                    tv_giftInfo.setText(model.getGift_info());
                    giftProgress.setProgress(model.getGift_progress());
                    // The label shows the remaining share as a percentage of the same value the
                    // bar uses.
                    tv_progress.setText("剩余:" + model.getGift_progress() + "%");
                    giftTime.setText(model.getGift_time());
                    giftEndTime.setText(model.getGift_end_time());
                    giftUse.setText(model.getGift_use());
                    giftId = model.getGift_id();
                    
                    // refreshBtn reads model, so it must run after the assignment above.
                    refreshBtn();

                    // Only the three known status values restyle the claim button; any other value
                    // leaves it as it was.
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
                    default:
                        break;
                    }

                    // Reported with the server's gift id once the views are filled.
                    JReport.report(JReport.GIFT_DETAIL, model.getGift_id());

                } catch (JSONException e) {
                    // On a parse failure the views stay as they were; model keeps its old value,
                    // or stays null on the first load.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException e) {
                hideLoading();
                ToastMaker.showShortToast(R.string.net_error);
            }

            @Override
            public void onLogin() {
                hideLoading();
                startActivity(new Intent(GiftDetailsActivity.this,
                        LoginActivity.class));
            }

            @Override
            public void onError(String msg) {
                hideLoading();
                ToastMaker.showShortToast(msg);
            }
        });

    }

    private void showLoading() {
        loading.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        loading.setVisibility(View.GONE);
    }

    @OnClick({ R.id.back, R.id.Home_ListItem_Status, R.id.installBtn})
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.installBtn:
            // Clicks that arrive before the details have loaded do nothing.
            if (model != null) {
                // WAITING, FAIL and STOP start the download. LOADING stops it and is marked STOP
                // locally without waiting for a broadcast. INSTALLED launches the game. Other
                // states, such as FINISH, only redraw the button.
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
                    if (intent == null) {
                        // With no launch intent for the package, break leaves the switch and skips
                        // the redraw.
                        break;
                    }
                    startActivity(intent);
                }
                refreshBtn();
            }
            break;
        case R.id.Home_ListItem_Status:
            // Both credentials must be non-blank; otherwise the login screen opens with request
            // code 1, which onActivityResult turns into a reload.
            if (!JStringKit.isBlank(AppPreferences.instance().getString(
                    "phone"))
                    && !JStringKit.isBlank(AppPreferences.instance().getString(
                            "userkey"))) {
                DialogMaker.showCodeDialog(this, new DialogMaker.CallBack() {
                    @Override
                    public void isRight(boolean right) {
                        if (right) {
                            // Uses the giftId field, which the details answer may have replaced
                            // with the server's id.
                            getGift(giftId);
                        }
                    }
                });
            } else {
                startActivityForResult(new Intent(this, LoginActivity.class), 1);
            }
            break;
        case R.id.back:
            finish();
            break;

        default:
            break;
        }
    }

    /**
     * The parameter hides the field of the same name; the request carries phone, user key and this
     * id.
     */
    private void getGift(int giftId) {
        List<String> param = new ArrayList<String>();
        param.add(AppPreferences.instance().getString("phone"));
        param.add(AppPreferences.instance().getString("userkey"));
        param.add(giftId + "");

        HttpConnent.get("gift/get", param, true, new HttpConnent.HttpCallBack() {

            @Override
            public void onSuccess(String result) {
                try {
                    // The details reload starts before the reply is parsed. If "msg" or "code" is
                    // missing, getString throws and no dialog appears, but the reload still runs.
                    initData();
                    JSONObject jsonObject = new JSONObject(result);
                    jsonObject.getString("msg");
                    code = jsonObject.getString("code");
                    // The button order, copy and then back, matches positions 0 and 1 in
                    // onButtonClicked.
                    showAlertDialog(
                            null,
                            "您的礼包已领取成功，请尽快使用。<br>礼包码:<font color=\"#fca258\">"
                                    + code + "</font>",
                            new String[] { "复制礼包码", "返回" }, true, true,
                            null);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onLogin() {
                // Uses request code 1, like the login launch in onClick, so a successful login
                // reloads the details.
                startActivityForResult(new Intent(GiftDetailsActivity.this, LoginActivity.class), 1);
            }

            @Override
            public void onFailure(HttpException e) {
                ToastMaker.showShortToast(R.string.net_error);
            }

            @Override
            public void onError(String msg) {
                ToastMaker.showLongToast(msg);
            }
        });
    }

    /**
     * Turns model's game status into the button's label, style and the download bar. For example,
     * LOADING with progress 42 shows "42%" on a blue frame with the bar at 42. WAITING and FINISH
     * both read as install, and states with no branch leave the button unchanged.
     */
    private void refreshBtn() {
        if (model.getGamestatus() == HotGameModel.WAITING
                || model.getGamestatus() == HotGameModel.FINISH) {
            btn_install
                    .setBackgroundResource(R.drawable.btn_continue);
            btn_install.setText("安装");
            downloadProgress.setProgress(0);
            btn_install.setTextColor(getResources().getColor(
                    R.color.text_white));
        } else if (model.getGamestatus() == HotGameModel.LOADING) {
            btn_install.setText(model.getProgress() + "%");
            downloadProgress.setProgress(model.getProgress());
            btn_install.setBackgroundResource(R.drawable.btn_frame_blue);
            btn_install.setTextColor(getResources().getColor(
                    R.color.text_blue));
        } else if (model.getGamestatus() == HotGameModel.STOP) {
            btn_install.setBackgroundResource(R.drawable.btn_continue);
            btn_install.setText("继续");
            downloadProgress.setProgress(model.getProgress());
            btn_install.setTextColor(getResources().getColor(
                    R.color.text_white));
        } else if (model.getGamestatus() == HotGameModel.FAIL) {
            btn_install.setBackgroundResource(R.drawable.btn_orange);
            btn_install.setText("重试");
            downloadProgress.setProgress(0);
            btn_install.setTextColor(getResources().getColor(
                    R.color.text_white));
        } else if (model.getGamestatus() == HotGameModel.INSTALLED) {
            btn_install.setBackgroundResource(R.drawable.btn_orange);
            btn_install.setText("去玩");
            downloadProgress.setProgress(0);
            btn_install.setTextColor(getResources().getColor(
                    R.color.text_white));
        }
    }

    @Override
    public void onButtonClicked(Dialog dialog, int position, Object tag) {
        super.onButtonClicked(dialog, position, tag);
        switch (position) {
        case 0:
            ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            cmb.setText(code);
            ToastMaker.showShortToast("已经复制到粘贴板");
            dialog.dismiss();
            break;
        case 1:
            dialog.dismiss();
            break;

        default:
            break;
        }
    }

    /**
     * For example, on mobile data with the prompt setting at its default of true, the status
     * changes only after the user picks "go ahead". On Wi-Fi the status is set to LOADING and the
     * service started at once. Other actions go straight to the service.
     */
    private synchronized void startCommand(String action) {
        if (action.equals("action_start")) {
            // Ask before downloading when not on Wi-Fi, unless the user turned the prompt off
            if (!NetWorkUtil.isWifi(this)
                    && AppPreferences.instance().getBoolean(
                            "key_go_head_download", true)) {
                showAlertDialog(getResources().getString(R.string.remind),
                        getResources().getString(R.string.remind_content),
                        new String[] { getResources().getString(R.string.go_ahead),
                                getResources().getString(R.string.cancel) },
                        new DialogMaker.DialogCallBack() {
                            @Override
                            public void onButtonClicked(Dialog dialog,
                                    int position, Object tag)
                                    throws JSONException {
                                switch (position) {
                                case 0:
                                    // The service is started before the state is set here, the
                                    // reverse of the order in the else branch; both end with the
                                    // button redrawn.
                                    doDownload(action);
                                    model.setGamestatus(HotGameModel.LOADING);
                                    refreshBtn();
                                    break;
                                case 1:
                                    // Cancelling only closes the dialog; status and button stay as
                                    // they were.
                                    dialog.dismiss();
                                    break;

                                default:
                                    break;
                                }
                            }

                            @Override
                            public void onCancelDialog(Dialog dialog, Object tag) {

                            }
                        }, true, true, null);
            } else {
                model.setGamestatus(HotGameModel.LOADING);
                refreshBtn();
                doDownload(action);
            }
        } else {
            doDownload(action);
        }
    }

    /**
     * Sends the action to DownloadService with the gift model turned into a game model under
     * "fileInfo", so the service works from the same game the button shows.
     */
    private void doDownload(String action) {
        Intent intent = new Intent(this,
                DownloadService.class);
        intent.setAction(action);
        intent.putExtra(
                "fileInfo",
                GiftDetailModel.GiftModel2GameModel(model));
        startService(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing "id" extra reads as 0; broadcasts for any id other than the model's game
            // are ignored.
            int id = intent.getIntExtra("id", 0);
            if (model != null && id == model.getGame_id()) {
                if ("action_update".equals(intent.getAction())) {
                    int finished = intent.getIntExtra("finished", 0);
                    model.setProgress(finished);
                    // Progress is stored on the model before the redraw; refreshBtn then sets the
                    // same "n%" label and bar value.
                    btn_install.setText(finished + "%");
                    downloadProgress.setProgress(finished);
                    model.setGamestatus(HotGameModel.LOADING);
                    refreshBtn();
                } else if ("action_stop".equals(intent.getAction())) {
                    model.setGamestatus(HotGameModel.STOP);
                    refreshBtn();
                } else if ("action_fail".equals(intent.getAction())) {

                    model.setGamestatus(HotGameModel.FAIL);
                    refreshBtn();
                } else if ("action_finished".equals(intent.getAction())
                        || "action_uninstall"
                                .equals(intent.getAction())) {
                    // A finished download and an uninstall both put the button back to install.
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both login launches use request code 1; only a result of RESULT_OK triggers the reload.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            initData();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the single registration in initParams.
        unregisterReceiver(mReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
