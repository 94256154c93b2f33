/*
 * Loads the full list of game categories into a grid with a single request, showing a loading view
 * until the answer comes, an empty view when there are no categories and a tappable error view
 * after a failure. Tapping a category opens GameListActivity with its name and id. Paging is
 * switched off and never switched on, so each successful answer replaces the whole grid.
 */
package com.minelor.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.galvovik.gridview.PagingGridView;
import com.minelor.activity.GameListActivity;
import com.minelor.activity.LoginActivity;
import com.minelor.adapter.CommonAdapter;
import com.minelor.adapter.ViewHolder;
import com.minelor.game.R;
import com.minelor.http.HttpConnent;
import com.minelor.model.GameTypemModel;
import com.minelor.view.ToastMaker;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class GameTypeFragment extends BaseFragment {
    @ViewInject(R.id.GameType_Glist)
    PagingGridView GameType_Glist;
    @ViewInject(R.id.listnull)
    LinearLayout listnull;
    @ViewInject(R.id.neterror)
    LinearLayout neterror;
    @ViewInject(R.id.loading)
    LinearLayout loading;
    @ViewInject(R.id.iv_listnull)
    ImageView iv_listnull;
    @ViewInject(R.id.tv_listnull)
    TextView tv_listnull;
    /**
     * Backing list shared with the adapter; it is cleared and refilled in place so the adapter
     * keeps drawing the same object.
     */
    private List<GameTypemModel> datas;
    private CommonAdapter<GameTypemModel> adapter;

    @Override
    protected int getLayoutId() {
        return R.layout.game_type;
    }

    @Override
    protected void initParams() {
        showLoading();
        datas = new ArrayList<GameTypemModel>();
        adapter = new CommonAdapter<GameTypemModel>(getActivity(), datas, R.layout.gametype_item) {

            @Override
            public void convert(ViewHolder helper, final GameTypemModel item) {
                helper.setImageByUrl(R.id.GameTypeItem_icon, item.getType_icon());
                helper.setText(R.id.GameTypeItem_name, item.getType_name());
                // The count is shown with a fixed suffix, so a category with 12 games shows "12"
                // followed by that suffix.
                helper.setText(R.id.GameTypeItem_count, item.getGame_count() + "个游戏");
                helper.getView(R.id.layout).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The name and id go to GameListActivity as the extras "type_name" and
                        // "type_id".
                        Intent i = new Intent(getActivity(), GameListActivity.class);
                        i.putExtra("type_name", item.getType_name());
                        i.putExtra("type_id", item.getType_id());
                        startActivity(i);
                    }
                });
            }
        };
        GameType_Glist.setAdapter(adapter);
        // Load-more is turned off because one answer holds every category.
        GameType_Glist.setHasMoreItems(false);
        initData();
    }

    /**
     * Sends "gametype" with no parameters; a successful answer clears the list and fills it with
     * every category returned.
     */
    private void initData() {
        List<String> params = new ArrayList<String>();
        HttpConnent.get("gametype", params, true, new HttpConnent.HttpCallBack() {
            @Override
            public void onSuccess(String result) {
                hideLoading();
                try {
                    JSONArray jsonArray = new JSONArray(result);
                    datas.clear();
                    datas.addAll(GameTypemModel.JsonToArray(jsonArray));
                    // The empty view is made visible only when the answer holds no categories; a
                    // non-empty answer leaves it as it is.
                    if (datas.size() == 0)
                        listnull.setVisibility(View.VISIBLE);
                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    // A malformed answer is handled like a network failure, showing the error view
                    // only when the grid has nothing in it.
                    e.printStackTrace();
                    if (datas.size() == 0)
                        neterror.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(String msg) {
                hideLoading();
                // A server-reported error shows only its message; the error view is not shown.
                ToastMaker.showShortToast(msg);
            }

            @Override
            public void onLogin() {
                hideLoading();
                getActivity().startActivity(new Intent(getActivity(), LoginActivity.class));
            }

            @Override
            public void onFailure(HttpException e) {
                hideLoading();
                ToastMaker.showShortToast(R.string.net_error);
                // When earlier categories are still on screen the grid stays as it is and only the
                // toast appears.
                if (datas.size() == 0)
                    neterror.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Tapping the error view hides it and sends the request again; the loading view is not shown
     * for this retry.
     */
    @OnClick(value = {R.id.neterror})
    public void OnClick(View v) {
        switch (v.getId()) {
            case R.id.neterror:
                neterror.setVisibility(View.GONE);
                initData();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("GameTypeFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("GameTypeFragment");
    }

    /**
     * Called only from initParams; each callback of initData hides the view again.
     */
    private void showLoading() {
        loading.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        loading.setVisibility(View.GONE);
    }
}
