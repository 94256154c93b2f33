/*
 * Shows the signed-in user's favourite games as a paged list filled from the account/fav request.
 * initParams builds the list, adapter and pull-to-refresh header, then makes the first request.
 * Pull-down, reaching the list end, tapping the network-error panel and returning from login each
 * set the refresh flag and call initData, which either restarts at page 1 or moves on one page.
 * The datas list is shared with MyAdapter, so it is changed in place and the adapter is told
 * afterwards. A broadcast receiver, live from initParams to onDestroy, passes download progress
 * and state changes to the adapter by game id.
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

public class MyFavActivity extends BaseActivity {
    @ViewInject(R.id.back)
    LinearLayout back;
    @ViewInject(R.id.title)
    TextView title;
    @ViewInject(R.id.ptr)
    PtrFrameLayout ptr;
    @ViewInject(R.id.game_list)
    PagingListView game_list;
    /**
     * Backing list handed to MyAdapter by reference; it is only ever cleared and appended to,
     * never reassigned after initParams, so the adapter always sees the current rows.
     */
    private List<HotGameModel> datas;
    private MyAdapter adapter;
    /**
     * Last page asked of the server, counted from 1.
     */
    private int page;
    /**
     * Mode for the next initData call: true restarts at page 1 and replaces the list, false
     * appends the next page.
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
        // Only this first load shows the panel; later reloads rely on the pull header or the
        // paging footer, and every callback hides it.
        showLoading();
        title.setText(R.string.my_collection);
        refresh = true;
        page = 1;
        datas = new ArrayList<HotGameModel>();
        adapter = new MyAdapter(datas, this, game_list);
        game_list.setAdapter(adapter);
        StoreHouseHeader header = new StoreHouseHeader(this);
        // 20 dp above and below the header text, converted to pixels for this screen's density.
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
                // Pull-down starts only when game_list itself cannot scroll further up, so pulling
                // mid-list scrolls instead.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, game_list, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // The header closes at once, before the request is sent; onSuccess calls
                // refreshComplete again when the answer comes.
                ptr.refreshComplete();
                refresh = true;
                initData();
            }
        });

        game_list.setPagingableListener(new PagingListView.Pagingable() {
            @Override
            public void onLoadMoreItems() {
                // Append mode; initData reads this flag before it returns, so the value set here
                // applies to this request only.
                refresh = false;
                initData();
            }
        });
        // No load-more until the first answer arrives; onSuccess turns it on only when a page has
        // items.
        game_list.setHasMoreItems(false);
        initData();
        // Registered once, as onDestroy unregisters once; rows follow downloads while another
        // screen is on top.
        // Download and install broadcasts update matching rows in place without refetching.
        registerReceiver(mReceiver, DownloadService.stateFilter());
    }

    private void initData() {
        List<String> params = new ArrayList<String>();
        params.add(AppPreferences.instance().getString("phone"));
        params.add(AppPreferences.instance().getString("userkey"));
        // The answer is handled in the mode of its own request, even when a pull starts while a
        // load-more is pending, and a request that fails puts page back as it was.
        final boolean isRefresh = refresh;
        final int lastPage = page;
        if (refresh) {
            // Example: with pages 1 and 2 loaded, page is 2; a load-more asks for 3, a failure
            // sets it back to 2, so the next load-more asks for 3 again. A refresh always asks for
            // 1.
            page = 1;
        } else {
            page++;
        }
        // Stored phone and userkey go first, then the page number as text.
        params.add("" + page);
        HttpConnent.get("account/fav", params, true, new HttpConnent.HttpCallBack() {
            @Override
            public void onSuccess(String result) {
                hideLoading();
                try {
                    // A body that is not a JSON array throws here, before the list is cleared, so
                    // the rows on screen stay as they were.
                    JSONArray jsonArray = new JSONArray(result);
                    if (isRefresh) {
                        datas.clear();
                        ptr.refreshComplete();
                    } else {
                        // Ends the paging footer's loading state; refresh answers close the pull
                        // header instead.
                        game_list.onFinishLoading(false, null);
                    }
                    // Any empty page, first or later, shows the no-more toast and stops load-more;
                    // a non-empty page turns load-more back on.
                    if (HotGameModel.JsonToArray(jsonArray).size() == 0) {
                        ToastMaker.showShortToast(R.string.have_no_more);
                        game_list.setHasMoreItems(false);
                    } else {
                        game_list.setHasMoreItems(true);
                    }
                    datas.addAll(HotGameModel.JsonToArray(jsonArray));
                    // The empty panel depends on the whole list: a refresh with no items shows it,
                    // while an empty later page leaves existing rows in view.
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

            // A server-side error shows its message as a toast and leaves the network-error panel
            // hidden.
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
                // Request code 1 is matched in onActivityResult, which reloads from page 1 once
                // login returns RESULT_OK.
                startActivityForResult(new Intent(MyFavActivity.this, LoginActivity.class), 1);
            }

            @Override
            public void onFailure(HttpException e) {
                hideLoading();
                page = lastPage;
                game_list.onFinishLoading(false, null);
                ToastMaker.showShortToast(R.string.net_error);
                // The error panel appears only over an empty list; with rows already loaded only
                // the toast appears.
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
     * Maps each download broadcast action to a row state in the adapter, keyed by the "id" extra;
     * an intent without it passes 0. Unknown actions are ignored.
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the login started by onLogin uses code 1; a cancelled login leaves the list as it
        // was.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            refresh = true;
            initData();
        }
    }

    private void showLoading() {
        loading.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        loading.setVisibility(View.GONE);
    }
}
