/*
 * Shows one game's detail screen: it reads a game id from the starting intent, fetches the game
 * from the "game/info" request, and fills the header, favourite icon, install button and a
 * four-page pager from the parsed model. The radio group and the pager keep each other in step
 * through chooseIndex, which is also saved and restored across recreation. The install button
 * sends action strings to DownloadService, and a broadcast receiver turns the service's broadcasts
 * back into model status and button looks. Favourite toggles go to the server, and any login
 * redirect uses request code 1, whose RESULT_OK result reloads the game.
 */
package com.minelor.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minelor.application.LocalApplication;
import com.minelor.download.DownloadService;
import com.minelor.fragment.GameGiftFragment;
import com.minelor.fragment.GameIntroductionFragment;
import com.minelor.fragment.GiftStrategyFragment;
import com.minelor.fragment.ValueActivityFragment;
import com.minelor.game.R;
import com.minelor.http.HttpConnent;
import com.minelor.model.GameDetailModel;
import com.minelor.model.HotGameModel;
import com.minelor.util.AppPreferences;
import com.minelor.util.JNumber;
import com.minelor.util.JReport;
import com.minelor.util.JShare;
import com.minelor.util.JStringKit;
import com.minelor.util.NetWorkUtil;
import com.minelor.view.DialogMaker;
import com.minelor.view.ToastMaker;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GameDetailActivity extends BaseActivity {
    @ViewInject(R.id.back)
    LinearLayout back;
    @ViewInject(R.id.title)
    TextView title;
    @ViewInject(R.id.loading)
    LinearLayout loading;
    @ViewInject(R.id.gameDetail_icon)
    ImageView gameDetail_icon;
    @ViewInject(R.id.gameDetail_name)
    TextView gameDetail_name;
    @ViewInject(R.id.gameDetail_info)
    TextView gameDetail_info;
    @ViewInject(R.id.gameDetail_download)
    TextView gameDetail_download;
    @ViewInject(R.id.installBtn)
    Button btn_install;
    @ViewInject(R.id.gameDetail_Vp_content)
    ViewPager gameDetail_Vp_content;
    @ViewInject(R.id.gameDetail_gameIntroduction)
    RadioButton gameDetail_gameIntroduction;
    @ViewInject(R.id.gameDetail_gameGifts)
    RadioButton gameDetail_gameGifts;
    @ViewInject(R.id.gameDetail_Gift_strategy)
    RadioButton gameDetail_Gift_strategy;
    @ViewInject(R.id.gameDetail_valueActivity)
    RadioButton gameDetail_valueActivity;
    @ViewInject(R.id.gameDetail_rgmenu)
    RadioGroup gameDetail_rgmenu;
    @ViewInject(R.id.progress)
    ProgressBar progress;
    @ViewInject(R.id.fav)
    ImageView fav;
    @ViewInject(R.id.share)
    ImageView share;
    /**
     * Stays null until the first successful game/info response, so the receiver and the install
     * click check it before use; after a login result it is replaced by a fresh parse.
     */
    private GameDetailModel model;

    /**
     * Starts as the intent extra and is overwritten in refreshView with the server's id, which the
     * gifts page then receives.
     */
    private int gameId;

    private GameIntroductionFragment gameIntroduction;
    private GameGiftFragment gameGift;
    private GiftStrategyFragment giftStrategy;
    private ValueActivityFragment valueActivity;

    private pagerAdapter adapter;

    /**
     * Index of the chosen tab, 0 to 3 matching both the radio buttons and the pager pages; -1
     * means none chosen yet and matches no case in onResume.
     */
    private int chooseIndex = -1;
    /**
     * True only when onCreate got a saved state, which makes onResume re-click the saved tab.
     */
    private boolean isRecycle = false;

    /**
     * Both URLs are built in refreshView and read lazily by the pager adapter for pages 2 and 3,
     * so they must be set before the adapter is created.
     */
    private String Game_gift_url;
    private String Game_activity_url;

    @Override
    protected int getLayoutId() {
        return R.layout.game_details;
    }

    @Override
    protected void initParams() {
        // Expects the starting intent to carry extras with an int "gameId"; if the key is absent,
        // getInt returns 0.
        gameId = getIntent().getExtras().getInt("gameId");
        // The request is asynchronous, so the views below are filled later by refreshView, not
        // here.
        initData();
        title.setText(R.string.game_detail);
        gameDetail_Vp_content.setCurrentItem(0);
        gameDetail_Vp_content.setOnPageChangeListener(new DefineOnPageChangeListener());
        // A checked radio moves the pager, and a selected page clicks its radio; the loop ends
        // because clicking an already checked RadioButton does not change it, and moving to the
        // current page fires no new selection.
        gameDetail_rgmenu.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.gameDetail_gameIntroduction:
                        chooseIndex = 0;
                        gameDetail_Vp_content.setCurrentItem(chooseIndex);
                        break;
                    case R.id.gameDetail_gameGifts:
                        chooseIndex = 1;
                        gameDetail_Vp_content.setCurrentItem(chooseIndex);
                        break;
                    case R.id.gameDetail_Gift_strategy:
                        chooseIndex = 2;
                        gameDetail_Vp_content.setCurrentItem(chooseIndex);
                        break;
                    case R.id.gameDetail_valueActivity:
                        chooseIndex = 3;
                        gameDetail_Vp_content.setCurrentItem(chooseIndex);
                        break;
                }
            }
        });
        // Registered once, as onDestroy unregisters once; the install button follows downloads
        // while another screen is on top.
        registerReceiver(mReceiver, DownloadService.stateFilter());
    }

    /**
     * Posts phone, userkey and the game id, in that order, then parses the reply into model and
     * redraws; a JSONException is only printed, leaving the screen empty with the loading view
     * hidden.
     */
    private void initData() {
        showLoading();
        List<String> params = new ArrayList<String>();
        params.add(AppPreferences.instance().getString("phone"));
        params.add(AppPreferences.instance().getString("userkey"));
        params.add(gameId + "");
        HttpConnent.get("game/info", params, true, new HttpConnent.HttpCallBack() {
            @Override
            public void onSuccess(String result) {
                // Hidden before parsing so the indicator clears even when the JSON cannot be read.
                hideLoading();
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    model = GameDetailModel.JsonToModel(jsonObject);
                    refreshView();
                    // Reported after refreshView, using the id the server sent back.
                    JReport.report(JReport.GAME_DETAIL,model.getGame_id());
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
                // Request code 1 is the one onActivityResult answers by calling initData again.
                startActivityForResult(new Intent(GameDetailActivity.this, LoginActivity.class), 1);
            }

            @Override
            public void onFailure(HttpException e) {
                hideLoading();
                ToastMaker.showShortToast(R.string.net_error);
            }
        });
    }

    /**
     * Picks the endpoint from the current state: 0 sends "fav", 1 sends "unfav"; only these two
     * values are mapped.
     */
    private void doFav() {
        String action = null;
        switch (model.getFav()) {
            case 0:
                action = "fav";
                break;
            case 1:
                action = "unfav";
                break;
        }
        List<String> params = new ArrayList<String>();
        params.add(AppPreferences.instance().getString("phone"));
        params.add(AppPreferences.instance().getString("userkey"));
        params.add(model.getGame_id() + "");
        // The click handler disabled fav before calling this, and every callback re-enables it, so
        // one request is in flight at a time.
        HttpConnent.get(action, params, true, new HttpConnent.HttpCallBack() {
            @Override
            public void onSuccess(String result) {
                // The server's reply text is shown as the toast as is.
                ToastMaker.showShortToast(result);
                // Flips the local state instead of reloading: fav 0 sends "fav", success sets 1,
                // and refreshFav switches the icon to fav_s.
                if (model.getFav() == 0) {
                    model.setFav(1);
                } else if (model.getFav() == 1) {
                    model.setFav(0);
                }
                refreshFav();
                fav.setEnabled(true);
            }

            @Override
            public void onError(String msg) {
                ToastMaker.showLongToast(msg);
                fav.setEnabled(true);
            }

            // fav is enabled again here too, so a user who backs out of the login screen can still
            // tap it.
            @Override
            public void onLogin() {
                startActivityForResult(new Intent(GameDetailActivity.this, LoginActivity.class), 1);
                fav.setEnabled(true);
            }

            @Override
            public void onFailure(HttpException e) {
                // A network failure shows nothing; it only makes the icon tappable again.
                fav.setEnabled(true);
            }
        });
    }

    /**
     * Runs after each successful load; share and fav become visible only once a model exists, and
     * the pager gets a new adapter so its pages pick up the new model.
     */
    private void refreshView() {
        share.setVisibility(View.VISIBLE);
        fav.setVisibility(View.VISIBLE);
        fav.setEnabled(true);
        refreshFav();
        ImageLoader.getInstance().displayImage(model.getGame_icon(), gameDetail_icon);
        gameDetail_name.setText(model.getGame_name());
        gameDetail_info.setText(model.getGame_info());
        // Joins type name, the count from JNumber.formatNum followed by 次下载, and the size, with "
        // | " between them.
        gameDetail_download.setText(model.getType_name() + " | " + JNumber.formatNum(model.getGame_download()) + "次下载 | " + model.getGame_size());
        // Set before the adapter below is built, so the gifts page gets the server's id.
        gameId = model.getGame_id();
        refreshBtn();
        // Each URL is the configured base plus "?id=" and the game id; for game 42 the gift page
        // gets base + "?id=42".
        Game_gift_url = LocalApplication.getInstance().config.getGame_gift_url() + "?id=" + model.getGame_id();
        Game_activity_url = LocalApplication.getInstance().config.getGame_activity_url() + "?id=" + model.getGame_id();
        // A new adapter per refresh means a reload after login recreates the pages with fresh
        // arguments.
        adapter = new pagerAdapter(getSupportFragmentManager());
        gameDetail_Vp_content.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Maps the model status to the button's label, background, text colour and the progress bar; a
     * status matching none of the five branches leaves the button as it was.
     */
    private void refreshBtn() {
        // WAITING and FINISH look the same, showing 安装 with an empty bar.
        if (model.getStatus() == HotGameModel.WAITING || model.getStatus() == HotGameModel.FINISH) {//等待和完成
            btn_install.setBackgroundResource(R.drawable.btn_continue);
            btn_install.setText("安装");
            progress.setProgress(0);
            btn_install.setTextColor(getResources().getColor(R.color.text_white));
        } else if (model.getStatus() == HotGameModel.LOADING) {
            // A download at 37 shows "37%" and fills the bar to 37.
            btn_install.setText(model.getProgress() + "%");
            progress.setProgress(model.getProgress());
            btn_install.setBackgroundResource(R.drawable.btn_frame_blue);
            btn_install.setTextColor(getResources().getColor(R.color.text_blue));
        } else if (model.getStatus() == HotGameModel.STOP) {
            btn_install.setBackgroundResource(R.drawable.btn_continue);
            btn_install.setText("继续");
            // A stopped download keeps its bar at the last progress, so 继续 shows where it paused.
            progress.setProgress(model.getProgress());
            btn_install.setTextColor(getResources().getColor(R.color.text_white));
        } else if (model.getStatus() == HotGameModel.FAIL) {
            btn_install.setBackgroundResource(R.drawable.btn_orange);
            btn_install.setText("重试");
            progress.setProgress(0);
            btn_install.setTextColor(getResources().getColor(R.color.text_white));
        } else if (model.getStatus() == HotGameModel.INSTALLED) {
            btn_install.setBackgroundResource(R.drawable.btn_orange);
            btn_install.setText("去玩");
            progress.setProgress(0);
            btn_install.setTextColor(getResources().getColor(R.color.text_white));
        }
    }

    /**
     * Only 0 and 1 set an icon; any other value keeps the previous image.
     */
    private void refreshFav() {//收藏状态,0未收藏,1收藏
        switch (model.getFav()) {
            case 0:
                fav.setImageResource(R.drawable.fav);
                break;
            case 1:
                fav.setImageResource(R.drawable.fav_s);
                break;
        }
    }

    /**
     * Writes the recreation flag and the tab index that onCreate reads back before onResume runs.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("isRecycle", true);
        outState.putInt("chooseIndex", chooseIndex);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        MobclickAgent.onResume(this); //统计时长
        // Restores the saved tab by clicking its radio, which moves the pager through the
        // checked-change listener; index -1 clicks nothing.
        if (isRecycle) {
            switch (chooseIndex) {
                case 0:
                    gameDetail_gameIntroduction.performClick();
                    break;
                case 1:
                    gameDetail_gameGifts.performClick();
                    break;
                case 2:
                    gameDetail_Gift_strategy.performClick();
                    break;
                case 3:
                    gameDetail_valueActivity.performClick();
                    break;
            }
        }
        super.onResume();
    }

    /**
     * Listens for DownloadService broadcasts, each carrying the game "id" and an action name, and
     * mirrors them into model status before redrawing the button.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without an id reads as 0.
            int id = intent.getIntExtra("id", 0);
            // Broadcasts for other games, or any arriving before the model loads, are ignored.
            if (model == null || id != model.getGame_id())
                return;
            if ("action_update".equals(intent.getAction())) {//更新进度
                // The percent done; "finished" 55 sets LOADING and progress 55, so the button
                // reads "55%".
                int finished = intent.getIntExtra("finished", 0);
                model.setStatus(HotGameModel.LOADING);
                model.setProgress(finished);
                btn_install.setText(finished + "%");
                progress.setProgress(finished);
                refreshBtn();
            } else if ("action_stop".equals(intent.getAction())) {//停止
                model.setStatus(HotGameModel.STOP);
                refreshBtn();
            } else if ("action_fail".equals(intent.getAction())) {//失败
                model.setStatus(HotGameModel.FAIL);
                refreshBtn();
            } else if ("action_finished".equals(intent.getAction()) || "action_uninstall".equals(intent.getAction())) {
                model.setStatus(HotGameModel.WAITING);
                refreshBtn();
            } else if ("action_resume".equals(intent.getAction())) {//继续
                model.setStatus(HotGameModel.LOADING);
                refreshBtn();
            } else if ("action_install".equals(intent.getAction())) {
                model.setStatus(HotGameModel.INSTALLED);
                refreshBtn();
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
    }

    /**
     * savedInstanceState is null on a first launch, so isRecycle stays false and chooseIndex stays
     * -1.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            isRecycle = savedInstanceState.getBoolean("isRecycle");
            chooseIndex = savedInstanceState.getInt("chooseIndex");
        }
    }

    /**
     * xUtils binds this one handler to the install, back, fav and share views.
     */
    @OnClick({R.id.installBtn,R.id.back,R.id.fav,R.id.share})
    public void OnClick(View v){
        switch (v.getId()) {
            case R.id.installBtn:
                // Install taps do nothing until the model has loaded.
                if (model != null) {
                    // WAITING, FAIL and STOP all send "action_start"; LOADING sends "action_stop";
                    // INSTALLED opens the game's launch intent.
                    if (model.getStatus() == HotGameModel.WAITING || model.getStatus() == HotGameModel.FAIL) {//等待和失败
                        startCommand("action_start");
                    } else if (model.getStatus() == HotGameModel.LOADING) {//下载中
                        startCommand("action_stop");
                        // Set locally so the button reads 继续 at once, without waiting for the
                        // action_stop broadcast.
                        model.setStatus(HotGameModel.STOP);
                    } else if (model.getStatus() == HotGameModel.STOP) {//停止
                        startCommand("action_start");
                    } else if (model.getStatus() == HotGameModel.INSTALLED) {//已安装
                        Intent intent = LocalApplication.getInstance().packageManager.getLaunchIntentForPackage(model.getGame_package());
                        // No launch intent for the package means the tap does nothing and the
                        // button is not redrawn.
                        if (intent == null)
                            return;
                        startActivity(intent);
                    }
                    // On the start path without a dialog, startCommand has already set LOADING, so
                    // this redraw shows the percent look.
                    refreshBtn();
                }
                break;
            case R.id.back:
                finish();
                break;
            case R.id.fav:
                // A blank phone or userkey sends the user to log in with request code 1, and fav
                // stays enabled.
                if (JStringKit.isBlank(AppPreferences.instance().getString("phone")) || JStringKit.isBlank(AppPreferences.instance().getString("userkey"))) {
                    startActivityForResult(new Intent(this, LoginActivity.class), 1);
                    return;
                }
                // Stays disabled until one of the doFav callbacks turns it back on.
                fav.setEnabled(false);
                doFav();
                break;
            case R.id.share:
                JShare shareDialog = new JShare(this,"我正在任礼游上玩"+model.getGame_name()+"快来玩吧");
                shareDialog.show();
                break;
        }
    }

    /**
     * Only "action_start" gets the network check: off Wi-Fi, with the "key_go_head_download"
     * preference true (the default), the user must confirm in a dialog first.
     */
    private synchronized void startCommand(final String action) {
        if (action.equals("action_start")) {
            if (!NetWorkUtil.isWifi(this) && AppPreferences.instance().getBoolean("key_go_head_download", true)) {
                showAlertDialog(
                        getResources().getString(R.string.remind),
                        getResources().getString(R.string.remind_content),
                        new String[]{getResources().getString(R.string.go_ahead), getResources().getString(R.string.cancel)},
                        new DialogMaker.DialogCallBack() {
                            @Override
                            public void onButtonClicked(Dialog dialog, int position, Object tag) throws JSONException {
                                // Position 0 is the go-ahead button and 1 is cancel, matching the
                                // order of the labels array.
                                switch (position) {
                                    case 0:
                                        // The download starts only after confirmation, and the
                                        // status turns LOADING then.
                                        doDownload(action);
                                        model.setStatus(HotGameModel.LOADING);
                                        refreshBtn();
                                        break;
                                    case 1:
                                        // Cancelling leaves the status untouched, so the button
                                        // keeps its earlier label.
                                        dialog.dismiss();
                                        break;
                                }
                            }

                            @Override
                            public void onCancelDialog(Dialog dialog, Object tag) {
                            }
                        }, true, true, null);
            } else {
                // Status is set before the service starts, so the button turns into the percent
                // look at once.
                model.setStatus(HotGameModel.LOADING);
                refreshBtn();
                doDownload(action);
            }
        } else {
            // Other actions, such as "action_stop", go to the service with no network check.
            doDownload(action);
        }
    }

    /**
     * Hands the action and the game, converted by DetailModel2Model, to DownloadService under the
     * "fileInfo" extra.
     */
    private void doDownload(String action) {
        Intent intent = new Intent(this, DownloadService.class);
        intent.setAction(action);
        intent.putExtra("fileInfo", GameDetailModel.DetailModel2Model(model));
        startService(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 with RESULT_OK reloads, which covers the login screen opened by
        // initData, doFav and the fav click.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            initData();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this); //分开统计不同activity时长
    }

    /**
     * Covers the screen while game/info is loading; every initData callback hides it again.
     */
    private void showLoading() {
        loading.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        loading.setVisibility(View.GONE);
    }

    /**
     * Builds the four pages on demand, each getting arguments from the activity fields at the
     * moment it is created; position 0 gets the model, 1 the game id, 2 the gift URL and 3 the
     * activity URL.
     */
    private class pagerAdapter extends FragmentStatePagerAdapter {
        public pagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            Bundle bundle;
            switch (position) {
                case 0://游戏介绍
                    fragment = new GameIntroductionFragment();
                    bundle = new Bundle();
                    bundle.putSerializable("model", model);
                    fragment.setArguments(bundle);
                    return fragment;
                case 1://游戏礼包
                    fragment = new GameGiftFragment();
                    bundle = new Bundle();
                    // putSerializable boxes the int into an Integer.
                    bundle.putSerializable("gameId", gameId);
                    fragment.setArguments(bundle);
                    return fragment;
                case 2://礼包攻略
                    fragment = new GiftStrategyFragment();
                    bundle = new Bundle();
                    bundle.putSerializable("url", Game_gift_url);
                    fragment.setArguments(bundle);
                    return fragment;
                case 3://游戏活动
                    fragment = new ValueActivityFragment();
                    bundle = new Bundle();
                    bundle.putSerializable("url", Game_activity_url);
                    fragment.setArguments(bundle);
                    return fragment;

                // getCount is 4, so the pager only asks for positions 0 to 3.
                default:
                    return new GameGiftFragment();
            }
        }

        @Override
        public int getCount() {
            return 4;
        }
    }

    /**
     * Only page selection does anything: swiping records the index and checks the matching radio
     * button.
     */
    public class DefineOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            switch (position) {
                case 0:
                    // Set before the click, so the checked-change listener writes the same value.
                    chooseIndex = position;
                    gameDetail_gameIntroduction.performClick();
                    break;
                case 1:
                    chooseIndex = position;
                    gameDetail_gameGifts.performClick();
                    break;
                case 2:
                    chooseIndex = position;
                    gameDetail_Gift_strategy.performClick();
                    break;
                case 3:
                    chooseIndex = position;
                    gameDetail_valueActivity.performClick();
                    break;
            }
        }
    }
}
