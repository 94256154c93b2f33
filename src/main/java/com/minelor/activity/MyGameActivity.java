/*
 * Lists the signed-in user's games page by page from the account/game request, with
 * pull-to-refresh, load-more paging and live download state per row. initParams sets up the list,
 * adapter and pull header, makes the first request and registers a receiver that lasts until
 * onDestroy. Pull-down, the list end and the network-error panel each set the refresh flag and
 * call initData, which restarts at page 1 or advances one page, then updates the shared datas list
 * in place. The request also carries the device id, and after the login screen opens nothing here
 * reloads on return.
 */
package com.minelor.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.galvovik.listview.PagingListView;
import com.minelor.adapter.MyAdapter;
import com.minelor.application.LocalApplication;
import com.minelor.download.DownloadService;
import com.minelor.game.R;
import com.minelor.http.HttpConnent;
import com.minelor.model.HotGameModel;
import com.minelor.util.AppPreferences;
import com.minelor.util.DisplayUtil;
import com.minelor.view.ToastMaker;
import com.umeng.analytics.MobclickAgent;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.header.StoreHouseHeader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class MyGameActivity extends BaseActivity {
    @ViewInject(R.id.back)
    LinearLayout back;
    @ViewInject(R.id.title)
    TextView title;
    @ViewInject(R.id.ptr)
    PtrFrameLayout ptr;
    @ViewInject(R.id.game_list)
    PagingListView game_list;
    /**
     * Backing list shared by reference with MyAdapter; it is cleared and appended to but never
     * reassigned after initParams.
     */
    private List<HotGameModel> datas;
    private MyAdapter adapter;
    /**
     * Last page asked of the server, counted from 1.
     */
    private int page;
    /**
     * Mode for the next initData call: true replaces the list starting at page 1, false appends
     * the next page.
     */
    private boolean refresh;
    @ViewInject(R.id.neterror)
    LinearLayout neterror;
    @ViewInject(R.id.loading)
    LinearLayout loading;
    @ViewInject(R.id.listnull)
    LinearLayout listnull;
    @ViewInject(R.id.iv_listnull)
    ImageView iv_listnull;
    @ViewInject(R.id.tv_listnull)
    TextView tv_listnull;

    @Override
    protected int getLayoutId() {
        return R.layout.game_list;
    }

    @Override
    protected void initParams() {
        // Only this first load shows the panel; pulls and paging use their own indicators, and
        // every callback hides it.
        showLoading();
        title.setText(R.string.my_game);
        refresh = true;
        page = 1;
        datas = new ArrayList<HotGameModel>();
        adapter = new MyAdapter(datas, this, game_list);
        game_list.setAdapter(adapter);
        StoreHouseHeader header = new StoreHouseHeader(this);
        // 20 dp of padding above and below the header text, converted to pixels.
        header.setPadding(0, DisplayUtil.dip2px(this, 20), 0, DisplayUtil.dip2px(this, 20));
        header.initWithString("GAME");
        header.setTextColor(getResources().getColor(R.color.text_blue));
        // The header takes 1500 ms to close after refreshComplete.
        ptr.setDurationToCloseHeader(1500);
        ptr.setHeaderView(header);
        ptr.addPtrUIHandler(header);
        ptr.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Pull-down starts only when game_list itself is scrolled to the top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, game_list, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // The header closes before the request goes out; onSuccess calls refreshComplete
                // again when the answer arrives.
                ptr.refreshComplete();
                refresh = true;
                initData();
            }
        });

        game_list.setPagingableListener(new PagingListView.Pagingable() {
            @Override
            public void onLoadMoreItems() {
                // Append mode, read by initData before it returns, so it applies to this request
                // only.
                refresh = false;
                initData();
            }
        });
        // Load-more stays off until a non-empty page arrives in onSuccess.
        game_list.setHasMoreItems(false);
        initData();
        // Registered once, as onDestroy unregisters once; rows follow downloads while another
        // screen is on top.
        // Progress and state broadcasts for downloads refresh individual rows without a new
        // request.
        registerReceiver(mReceiver, DownloadService.stateFilter());
    }

    private void initData() {
        List<String> params = new ArrayList<String>();
        params.add(AppPreferences.instance().getString("phone"));
        params.add(AppPreferences.instance().getString("userkey"));
        // getDeviceId needs the READ_PHONE_STATE permission; the id is sent after phone and
        // userkey and before the page number.
        params.add(LocalApplication.getInstance().telephonyManager.getDeviceId());
        // The answer is handled in the mode of its own request, even when a pull starts while a
        // load-more is pending, and a request that fails puts page back as it was.
        final boolean isRefresh = refresh;
        final int lastPage = page;
        if (refresh) {
            page = 1;
        } else {
            // Example: with pages 1 to 3 loaded, page is 3; a load-more asks for 4, a failure
            // returns it to 3 and the next load-more asks for 4 again.
            page++;
        }
        params.add("" + page);
        HttpConnent.get("account/game", params, true, new HttpConnent.HttpCallBack() {
            @Override
            public void onSuccess(String result) {
                hideLoading();
                try {
                    // Parsing fails here, before the list is cleared, so a bad body leaves the
                    // current rows in view.
                    JSONArray jsonArray = new JSONArray(result);
                    if (isRefresh) {
                        datas.clear();
                        ptr.refreshComplete();
                    } else {
                        game_list.onFinishLoading(false, null);
                    }
                    // Any empty page, first or later, shows the no-more toast and stops load-more;
                    // a non-empty one re-enables it.
                    if (HotGameModel.JsonToArray(jsonArray).size() == 0) {
                        ToastMaker.showShortToast(R.string.have_no_more);
                        game_list.setHasMoreItems(false);
                    } else {
                        game_list.setHasMoreItems(true);
                    }
                    datas.addAll(HotGameModel.JsonToArray(jsonArray));
                    // The empty panel follows the whole list, so it shows only when a refresh
                    // returns nothing.
                    if (datas.size() == 0) {
                        listnull.setVisibility(View.VISIBLE);
                    } else {
                        listnull.setVisibility(View.GONE);
                    }
                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                    page = lastPage;
                    game_list.onFinishLoading(false, null);
                }
            }

            // A server error is shown as a toast only; the network-error panel stays hidden.
            @Override
            public void onError(String msg) {
                hideLoading();
                page = lastPage;
                game_list.onFinishLoading(false, null);
                ToastMaker.showShortToast(msg);
            }

            @Override
            public void onLogin() {
                hideLoading();
                // Opened with startActivity, so no result comes back; after signing in, a
                // pull-down or the error panel reloads the list.
                startActivity(new Intent(MyGameActivity.this, LoginActivity.class));
            }

            @Override
            public void onFailure(HttpException e) {
                hideLoading();
                page = lastPage;
                game_list.onFinishLoading(false, null);
                ToastMaker.showShortToast(R.string.net_error);
                // The error panel covers only an empty list; with rows loaded the toast alone
                // reports the failure.
                if (datas.size() == 0) {
                    neterror.setVisibility(View.VISIBLE);
                }
            }

        });
    }

    @OnClick({R.id.back, R.id.neterror})
    public void OnClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.neterror:
                // Tapping the error panel hides it and retries from page 1.
                neterror.setVisibility(View.GONE);
                refresh = true;
                initData();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with MobclickAgent.onPause so Umeng analytics times this screen.
        MobclickAgent.onResume(this);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
    }


    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);

    }


    /**
     * Turns each download broadcast into a row update, keyed by the "id" extra, which falls back
     * to 0 when absent; other actions are ignored.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action_update".equals(intent.getAction())) {
                int finished = intent.getIntExtra("finished", 0);
                int id = intent.getIntExtra("id", 0);
                adapter.upProgress(id, finished);
            } else if ("action_stop".equals(intent.getAction())) {
                int id = intent.getIntExtra("id", 0);
                adapter.refreshView(id, HotGameModel.STOP);
            } else if ("action_fail".equals(intent.getAction())) {
                int id = intent.getIntExtra("id", 0);
                adapter.refreshView(id, HotGameModel.FAIL);
            } else if ("action_finished".equals(intent.getAction()) || "action_uninstall".equals(intent.getAction())) {
                int id = intent.getIntExtra("id", 0);
                adapter.refreshView(id, HotGameModel.WAITING);
            } else if ("action_resume".equals(intent.getAction())) {
                int id = intent.getIntExtra("id", 0);
                adapter.refreshView(id, HotGameModel.LOADING);
            } else if ("action_install".equals(intent.getAction())) {
                int id = intent.getIntExtra("id", 0);
                adapter.refreshView(id, HotGameModel.INSTALLED);
            }
        }

    };

    /**
     * Called only from initParams; every initData callback hides it again.
     */
    private void showLoading() {
        loading.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        loading.setVisibility(View.GONE);
    }
}
