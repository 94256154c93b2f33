/*
 * Shows a paged, pull-to-refresh list of games for one category, whose id and name come from the
 * launching intent's extras. initParams wires the adapter, the refresh header and the load-more
 * listener, then sends the first request. initData sends the category id and a page number to the
 * "game" endpoint, then either replaces the rows or appends to them. The refresh flag and page
 * counter are shared by the pull handler, the load-more listener and the response callbacks. A
 * broadcast receiver, registered for the activity's lifetime, passes download progress and state
 * changes to the adapter by game id.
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
import com.minelor.download.DownloadService;
import com.minelor.game.R;
import com.minelor.http.HttpConnent;
import com.minelor.model.HotGameModel;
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

public class GameListActivity extends BaseActivity {

    /**
     * Category id sent as the first request parameter, read once from the "type_id" extra.
     */
    private int typeId;

    @ViewInject(R.id.game_list)
    PagingListView game_list;

    @ViewInject(R.id.ptr)
    PtrFrameLayout ptr;

    @ViewInject(R.id.title)
    TextView title;

    /**
     * Built around datas, so changes to that list followed by notifyDataSetChanged are how the
     * rows update.
     */
    private MyAdapter adapter;
    private List<HotGameModel> datas;
    /**
     * Mode of the next initData call: true reloads from page 1 and replaces the rows, false asks
     * for the following page and appends.
     */
    private boolean refresh;
    /**
     * Last page requested, counted from 1.
     */
    private int page;

    @ViewInject(R.id.loading)
    LinearLayout loading;

    @ViewInject(R.id.listnull)
    LinearLayout listnull;

    @ViewInject(R.id.iv_listnull)
    ImageView iv_listnull;

    @ViewInject(R.id.tv_listnull)
    TextView tv_listnull;

    @ViewInject(R.id.back)
    LinearLayout back;

    @Override
    protected int getLayoutId() {
        return R.layout.game_list;
    }

    @Override
    protected void initParams() {
        showLoading();
        Intent i = getIntent();
        // The launching intent must carry extras, otherwise getExtras() returns null and this line
        // throws.
        title.setText(i.getExtras().getString("type_name"));
        typeId = i.getExtras().getInt("type_id");
        refresh = true;
        page = 1;
        datas = new ArrayList<HotGameModel>();
        adapter = new MyAdapter(datas, this, game_list);
        game_list.setAdapter(adapter);

        StoreHouseHeader header = new StoreHouseHeader(this);
        header.setPadding(0, DisplayUtil.dip2px(this, 20), 0,
                DisplayUtil.dip2px(this, 20));

        // The header animates the text "GAME" while the list is pulled.
        header.initWithString("GAME");
        header.setTextColor(getResources().getColor(R.color.text_blue));

        ptr.setDurationToCloseHeader(1500);
        ptr.setHeaderView(header);
        ptr.addPtrUIHandler(header);
        ptr.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // The header is released at once, not when the data arrives; a refresh answer
                // calls refreshComplete again in onSuccess.
                ptr.refreshComplete();
                refresh = true;
                initData();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame,
                    View content, View header) {
                // A pull starts only when the library's default check finds the content scrolled
                // to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame,
                        content, header);
            }
        });

        game_list.setPagingableListener(new PagingListView.Pagingable() {
            @Override
            public void onLoadMoreItems() {
                refresh = false;
                initData();
            }
        });

        // Load-more stays off until an answer returns a non-empty page.
        game_list.setHasMoreItems(false);
        initData();
        // Registered once, as onDestroy unregisters once; rows follow downloads while another
        // screen is on top.
        registerReceiver(mReceiver, DownloadService.stateFilter());
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Actions are matched by string, and any other action is ignored; a missing "id" extra
            // reads as 0.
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
            } else if ("action_finished".equals(intent.getAction())
                    || "action_uninstall".equals(intent.getAction())) {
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

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
    }

    /**
     * Builds the parameters (category id, then page), moves page for the current mode and sends
     * the request; the callbacks capture the mode and old page so each answer is handled on its
     * own terms.
     */
    private void initData() {
        List<String> param = new ArrayList<String>();
        param.add(typeId + "");
        // The answer is handled in the mode of its own request, even when a pull starts while a
        // load-more is pending, and a request that fails puts page back as it was.
        final boolean isRefresh = refresh;
        final int lastPage = page;
        if (refresh) {
            page = 1;
        } else {
            // For example, page 2 becomes 3 for a load-more, while any refresh sets it to 1.
            page++;
        }
        param.add(page + "");
        HttpConnent.get("game", param, true, new HttpConnent.HttpCallBack() {
            @Override
            public void onSuccess(String result) {
                hideLoading();
                try {
                    JSONArray jsonArray = new JSONArray(result);
                    if (isRefresh) {
                        // A refresh answer drops the old rows before the new page is added.
                        datas.clear();
                        ptr.refreshComplete();
                    } else {
                        game_list.onFinishLoading(false, null);
                    }
                    // An empty page turns load-more off. For example, if page 4 returns [], no
                    // further page is asked for until a refresh brings back rows.
                    if (HotGameModel.JsonToArray(jsonArray).size() == 0) {
                        game_list.setHasMoreItems(false);
                    } else {
                        game_list.setHasMoreItems(true);
                    }
                    datas.addAll(HotGameModel.JsonToArray(jsonArray));

                    // The empty placeholder shows only when the whole list is still empty after
                    // merging.
                    if (datas.size() == 0) {
                        listnull.setVisibility(View.VISIBLE);
                    } else {
                        listnull.setVisibility(View.GONE);
                    }

                    adapter.notifyDataSetChanged();

                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply that is not a JSON array is treated like a failed request: page
                    // returns to its old value.
                    page = lastPage;
                    game_list.onFinishLoading(false, null);
                }
            }

            @Override
            public void onFailure(HttpException e) {
                hideLoading();
                // This undoes the change made in initData, so the next load-more asks for the same
                // page again. For example, a failed page 3 leaves page at 2, and a failed refresh
                // keeps the count of the pages still shown.
                page = lastPage;
                game_list.onFinishLoading(false, null);
                ToastMaker.showShortToast(R.string.net_error);
            }

            @Override
            public void onLogin() {
                // When the server asks for a login, the login screen opens and the loading panel
                // is hidden.
                startActivity(new Intent(GameListActivity.this,
                        LoginActivity.class));
                hideLoading();
            }

            @Override
            public void onError(String msg) {
                hideLoading();
                // Same rollback as onFailure, with the server's message shown instead of the
                // network error.
                page = lastPage;
                game_list.onFinishLoading(false, null);
                ToastMaker.showShortToast(msg);
            }
        });
    }

    @OnClick(R.id.back)
    public void OnClick(View v) {
        finish();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Shown only from initParams; every callback hides it again.
     */
    private void showLoading() {
        loading.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        loading.setVisibility(View.GONE);
    }
}
