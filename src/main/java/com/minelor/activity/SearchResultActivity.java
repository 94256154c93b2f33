/*
 * Shows search results for a keyword passed in the launching intent as two lists, gifts and games,
 * both filled from one "search" request whose reply replaces the lists in place. The button beside
 * the search box means cancel or search depending on the status flag, which changeBtnCancel and
 * changeBtnSearch set as the box turns blank or not. Claiming a gift goes through a code dialog,
 * then the gift/get request, then reruns the last search so row states refresh, and finally shows
 * the returned code in a dialog that can copy it. A receiver registered in initParams and
 * unregistered in onDestroy passes download events to the game adapter by id.
 */
package com.minelor.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.minelor.adapter.CommonAdapter;
import com.minelor.adapter.MyAdapter;
import com.minelor.adapter.ViewHolder;
import com.minelor.application.LocalApplication;
import com.minelor.db.SearchHistory;
import com.minelor.download.DownloadService;
import com.minelor.game.R;
import com.minelor.http.HttpConnent;
import com.minelor.model.HomeGiftModel;
import com.minelor.model.HotGameModel;
import com.minelor.util.AppPreferences;
import com.minelor.util.ConstantsUtil;
import com.minelor.util.JStringKit;
import com.minelor.util.L;
import com.minelor.view.DialogMaker;
import com.minelor.view.GrapeListview;
import com.minelor.view.ToastMaker;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultActivity extends BaseActivity {

    /**
     * Intent extra key for the starting keyword; initParams reads it and searches at once when
     * present.
     */
    public static final String KEY_CONTENT = "content";
    private String searchContent;
    @ViewInject(R.id.game_list)
    GrapeListview gamelist;
    @ViewInject(R.id.gift_list)
    GrapeListview giftlist;
    private CommonAdapter<HomeGiftModel> giftAdapter;
    private List<HomeGiftModel> giftDatas;
    private List<HotGameModel> gameDatas;
    private MyAdapter gameAdapter;
    @ViewInject(R.id.search)
    EditText search;
    @ViewInject(R.id.giftCount)
    TextView giftCount;
    @ViewInject(R.id.gameCount)
    TextView gameCount;
    @ViewInject(R.id.btn_search)
    TextView btnsearch;
    /**
     * Dummy view that takes focus at start, so the search box does not begin focused.
     */
    @ViewInject(R.id.v)
    View focusHolder;
    @ViewInject(R.id.neterror)
    LinearLayout neterror;
    @ViewInject(R.id.loading)
    LinearLayout loading;
    /**
     * True when the button means "search", false when it means "cancel" (close the screen); only
     * changeBtnCancel and changeBtnSearch change it, always together with the label.
     */
    private boolean status;
    /**
     * The unstripped keyword of the latest search, kept so getGift can rerun the same search after
     * a claim.
     */
    private String lastKeyword;

    @Override
    protected int getLayoutId() {
        return R.layout.search_result;
    }

    @Override
    protected void initParams() {

        Intent i = getIntent();
        if (i == null) {
            finish();
        }
        // 获取焦点
        focusHolder.setFocusable(true);
        focusHolder.setFocusableInTouchMode(true);
        focusHolder.requestFocus();
        // Each search replaces the whole result set of both lists, so neither list loads more on
        // scroll.
        gamelist.setHasMoreItems(false);
        giftlist.setHasMoreItems(false);
        // search clears and refills these same list objects rather than replacing them, then
        // notifies the adapters.
        giftDatas = new ArrayList<HomeGiftModel>();
        gameDatas = new ArrayList<HotGameModel>();
        searchContent = i.getExtras().getString(KEY_CONTENT);
        // Without the extra no request is made and both lists stay empty until the user searches.
        if (searchContent != null) {
            search.setText(searchContent);
            search(searchContent);
        }

        // The text watcher is attached further down, so the setText above does not fire it; this
        // starts the button as "cancel" whatever text was prefilled.
        changeBtnCancel();
        // 礼包列表
        giftAdapter = new CommonAdapter<HomeGiftModel>(this, giftDatas, R.layout.home_list_item) {
            @Override
            public void convert(ViewHolder helper, final HomeGiftModel item) {
                helper.setImageByUrl(R.id.Home_ListItem_giftIcon, item.getGift_icon());
                helper.setText(R.id.Home_ListItem_giftName, item.getGift_name());
                helper.setText(R.id.Home_ListItem_info, item.getGift_info());
                helper.setProgress(R.id.Home_ListItem_Progress, item.getGift_progress());
                // Label reads "remaining N%", using the same value as the progress bar.
                helper.setText(R.id.Home_ListItem_Progress_Text, "剩余：" + item.getGift_progress() + "%");
                // Any recommend value other than these two leaves the badge's visibility as it
                // was.
                switch (item.getRecommend()) {
                    case ConstantsUtil.NOT_RECOMMENDED:
                        helper.setVisibility(R.id.Home_ListItem_recommend, View.GONE);
                        break;
                    case ConstantsUtil.RECOMMENDED:
                        helper.setVisibility(R.id.Home_ListItem_recommend, View.VISIBLE);
                        break;
                }
                // Claimed and sold-out rows get a grey, disabled button so they take no clicks; an
                // unknown status leaves the button's look as it was.
                switch (item.getStatus()) {
                    case ConstantsUtil.NO_RECEIVE:
                        helper.setText(R.id.Home_ListItem_Status, R.string.recevie);
                        helper.setBackground(R.id.Home_ListItem_Status, R.drawable.btn_frame_blue);
                        helper.setTextColor(R.id.Home_ListItem_Status, getResources().getColor(R.color.text_blue));
                        helper.getView(R.id.Home_ListItem_Status).setEnabled(true);
                        break;
                    case ConstantsUtil.HAVE_RECEIVE:
                        helper.setText(R.id.Home_ListItem_Status, R.string.have_recevie);
                        helper.setBackground(R.id.Home_ListItem_Status, R.drawable.btn_frame_gray);
                        helper.setTextColor(R.id.Home_ListItem_Status, getResources().getColor(R.color.text_grey));
                        helper.getView(R.id.Home_ListItem_Status).setEnabled(false);
                        break;
                    case ConstantsUtil.HAVE_NO:
                        helper.setText(R.id.Home_ListItem_Status, R.string.have_no);
                        helper.setBackground(R.id.Home_ListItem_Status, R.drawable.btn_frame_gray);
                        helper.setTextColor(R.id.Home_ListItem_Status, getResources().getColor(R.color.text_grey));
                        helper.getView(R.id.Home_ListItem_Status).setEnabled(false);
                        break;
                }
                // The dialog reports whether the entered code was right; getGift runs only then,
                // with the id of the row's own final item.
                helper.getView(R.id.Home_ListItem_Status).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        DialogMaker.showCodeDialog(SearchResultActivity.this, new DialogMaker.CallBack() {

                            @Override
                            public void isRight(boolean right) {
                                if (right) {
                                    getGift(item.getGift_id());
                                }
                            }
                        });
                    }
                });
                // Tapping the row opens the claimed-gift detail for gifts already received and the
                // general gift detail otherwise, both with gift_id.
                helper.getView(R.id.layout).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (item.getStatus() == ConstantsUtil.HAVE_RECEIVE) {
                            Intent i = new Intent(SearchResultActivity.this, MyGiftDetailActivity.class);
                            i.putExtra("gift_id", item.getGift_id());
                            startActivity(i);
                        } else {
                            Intent i = new Intent(SearchResultActivity.this, GiftDetailsActivity.class);
                            i.putExtra("gift_id", item.getGift_id());
                            startActivity(i);
                        }
                    }
                });
            }
        };
        giftlist.setAdapter(giftAdapter);
        // 游戏列表
        gameAdapter = new MyAdapter(gameDatas, this, gamelist);
        gamelist.setAdapter(gameAdapter);

        // Typing "a" makes the button "search"; clearing back to "" or only spaces makes it
        // "cancel" again.
        search.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (JStringKit.isBlank(search.getText().toString())) {
                    changeBtnCancel();
                } else {
                    changeBtnSearch();
                }
            }
        });

        // Registered once, as onDestroy unregisters once; rows follow downloads while another
        // screen is on top.
        registerReceiver(mReceiver, DownloadService.stateFilter());
    }

    /**
     * Posts phone, userkey and the keyword with spaces removed, so "foo bar" is sent as "foobar",
     * while lastKeyword keeps "foo bar".
     */
    private void search(String keyword) {
        lastKeyword = keyword;
        showLoading();
        List<String> params = new ArrayList<String>();
        params.add(AppPreferences.instance().getString("phone"));
        params.add(AppPreferences.instance().getString("userkey"));
        params.add(keyword.replace(" ", ""));
        HttpConnent.post("search", params, false, new HttpConnent.HttpCallBack() {

            @Override
            public void onSuccess(String result) {
                hideLoading();
                L.d("结果：" + result);
                try {
                    JSONObject json = new JSONObject(result);
                    if (json != null && json.has("result")) {
                        switch (json.getString("result")) {
                            case "ok":
                                gameDatas.clear();
                                gameDatas.addAll(HotGameModel.JsonToArray(json.getJSONArray("gamelist")));
                                giftDatas.clear();
                                giftDatas.addAll(HomeGiftModel.JsonToArray(json.getJSONArray("giftlist")));
                                giftAdapter.notifyDataSetChanged();
                                gameAdapter.notifyDataSetChanged();
                                // With 3 gifts the label reads "(3个结果)", the count of rows just
                                // loaded.
                                giftCount.setText("(" + giftDatas.size() + "个结果)");
                                gameCount.setText("(" + gameDatas.size() + "个结果)");
                                // Results now match the box, so the button goes back to "cancel"
                                // until the text is edited.
                                changeBtnCancel();
                                break;
                            case "login":
                                startActivity(new Intent(SearchResultActivity.this, LoginActivity.class));
                                break;
                            case "error":
                                break;
                        }
                    } else {
                        ToastMaker.showLongToast(R.string.params_error);
                    }
                } catch (JSONException e) {
                }
            }

            @Override
            public void onError(String msg) {
                hideLoading();
            }

            @Override
            public void onLogin() {
                hideLoading();
            }

            @Override
            public void onFailure(HttpException e) {
                hideLoading();
                ToastMaker.showShortToast(R.string.net_error);
                // The panel stays until tapped; OnClick then hides it and retries with the box's
                // current text.
                neterror.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Handles the error panel's retry and the search/cancel button.
     */
    @OnClick({R.id.neterror,R.id.btn_search })
    public void OnClick(View v) {
        switch (v.getId()) {
            case R.id.neterror:
                neterror.setVisibility(View.GONE);
                search(search.getText().toString());
                break;
            case R.id.btn_search:
                // status picks the action: search the current text and save it to history, or
                // close the screen.
                if (status) {
                    search(search.getText().toString());
                    // History is saved right after the request is sent, whatever its result.
                    SearchHistory.cacheHistory(search.getText().toString());
                } else {
                    finish();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Sends a GET to gift/get with phone, userkey and the gift id as a string.
     */
    private void getGift(int giftId) {
        List<String> params = new ArrayList<String>();
        params.add(AppPreferences.instance().getString("phone"));
        params.add(AppPreferences.instance().getString("userkey"));
        params.add(giftId + "");

        HttpConnent.get("gift/get", params, true, new HttpConnent.HttpCallBack() {

            @Override
            public void onSuccess(String result) {
                // The search is rerun before parsing, so the claimed row refreshes even if the
                // reply lacks "msg" or "code" and the dialog is skipped.
                search(lastKeyword);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String msg = jsonObject.getString("msg");
                    final String code = jsonObject.getString("code");
                    // The message is HTML with the code in an orange font tag; button 0 copies the
                    // code and button 1 just closes.
                    showAlertDialog(null, "您的礼包已领取成功，请尽快使用。<br>礼包码:" + "<font color=\"#fca258\">"
                            + code + "</font>", new String[] {
                            "复制礼包码", "返回"
                    }, new DialogMaker.DialogCallBack() {

                        @Override
                        public void onCancelDialog(Dialog dialog, Object tag) {

                        }

                        @Override
                        public void onButtonClicked(Dialog dialog, int position, Object tag) {
                            switch (position) {
                                case 0:
                                    // Copies through the application's cmb field, then confirms
                                    // with a toast and closes the dialog.
                                    LocalApplication.getInstance().cmb.setText(code);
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
                    }, true, true, null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onError(String msg) {
                ToastMaker.showShortToast(msg);
            }

            @Override
            public void onLogin() {
                // The server asked for login, so the login screen opens; no retry follows
                // afterwards.
                startActivity(new Intent(SearchResultActivity.this, LoginActivity.class));
            }

            @Override
            public void onFailure(HttpException e) {
                ToastMaker.showShortToast(R.string.net_error);
            }
        });

    }

    private void changeBtnCancel() {
        btnsearch.setText(R.string.cancel);
        status = false;
    }

    private void changeBtnSearch() {
        btnsearch.setText(R.string.search);
        status = true;
    }

    /**
     * Maps download broadcast actions to row states by the "id" extra, which defaults to 0 when
     * absent; "action_update" also carries the "finished" progress, and "action_finished" and
     * "action_uninstall" both return the row to WAITING.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action_update".equals(intent.getAction())) {
                int finished = intent.getIntExtra("finished", 0);
                int id = intent.getIntExtra("id", 0);
                gameAdapter.upProgress(id, finished);
            } else if ("action_stop".equals(intent.getAction())) {
                int id = intent.getIntExtra("id", 0);
                gameAdapter.refreshView(id, HotGameModel.STOP);

            } else if ("action_fail".equals(intent.getAction())) {
                int id = intent.getIntExtra("id", 0);
                gameAdapter.refreshView(id, HotGameModel.FAIL);

            } else if ("action_finished".equals(intent.getAction()) || "action_uninstall".equals(intent.getAction())) {
                int id = intent.getIntExtra("id", 0);
                gameAdapter.refreshView(id, HotGameModel.WAITING);

            } else if ("action_resume".equals(intent.getAction())) {
                int id = intent.getIntExtra("id", 0);
                gameAdapter.refreshView(id, HotGameModel.LOADING);
            } else if ("action_install".equals(intent.getAction())) {
                int id = intent.getIntExtra("id", 0);
                gameAdapter.refreshView(id, HotGameModel.INSTALLED);
            }

        }

    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the single registerReceiver call in initParams.
        unregisterReceiver(mReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Session tracking: each onResume call here is matched by the onPause call below.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Shown for each search request; every search callback hides it.
     */
    private void showLoading(){
        loading.setVisibility(View.VISIBLE);
    }
    private void hideLoading(){
        loading.setVisibility(View.GONE);
    }

}
