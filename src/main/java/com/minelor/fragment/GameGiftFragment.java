/*
 * Shows the paged list of gifts for one game, whose id comes from the fragment arguments, and lets
 * a user with a stored phone and userkey claim a gift. initParams sets up the pull-to-refresh
 * header, the load-more listener and the row adapter, then calls initData for the first page. Pull
 * and load-more both call initData again, and the refresh flag decides whether the answer replaces
 * the list or is added to it. giftDatas is the list the adapter draws, so each answer changes it
 * in place before notifyDataSetChanged. A claim goes through a code dialog and getGift, which on
 * success reloads page one and shows the returned gift code with a copy button.
 */
package com.minelor.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.galvovik.listview.PagingListView;
import com.minelor.activity.GiftDetailsActivity;
import com.minelor.activity.LoginActivity;
import com.minelor.activity.MyGiftDetailActivity;
import com.minelor.adapter.CommonAdapter;
import com.minelor.adapter.ViewHolder;
import com.minelor.application.LocalApplication;
import com.minelor.game.R;
import com.minelor.http.HttpConnent;
import com.minelor.model.HomeGiftModel;
import com.minelor.util.AppPreferences;
import com.minelor.util.ConstantsUtil;
import com.minelor.util.JStringKit;
import com.minelor.view.DialogMaker;
import com.minelor.view.ToastMaker;
import com.umeng.analytics.MobclickAgent;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameGiftFragment extends BaseFragment {
    @ViewInject(R.id.ptr)
    PtrClassicFrameLayout ptr;
    @ViewInject(R.id.Gifts_list)
    PagingListView Gifts_list;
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

    private int gameId;
    /**
     * When true, the next initData call asks for page 1 and replaces the list; when false it asks
     * for the next page and adds to the list. Every caller sets it just before calling initData.
     */
    private boolean refresh;
    /**
     * Number of the page last requested. It starts at 1, and a failed request puts back the value
     * it had before.
     */
    private int page;
    /**
     * Backing list shared with the adapter. It is cleared and filled in place, never replaced, so
     * the adapter keeps drawing the same object.
     */
    private List<HomeGiftModel> giftDatas;
    private CommonAdapter<HomeGiftModel> adapter;

    @Override
    protected int getLayoutId() {
        return R.layout.game_gift;
    }

    @Override
    protected void initParams() {
        showLoading();
        // Bundle.getInt gives 0 when the key is missing, so without "gameId" the requests go out
        // with game id 0.
        gameId = getArguments().getInt("gameId");
        refresh = true;
        page = 1;
        // The empty-state view is shared layout, so its picture and text are set here for the
        // no-gift case.
        iv_listnull.setImageResource(R.drawable.img_nogift);
        tv_listnull.setText(R.string.no_gift_to_recive_see_you_tommoro);
        giftDatas = new ArrayList<HomeGiftModel>();
        ptr.setKeepHeaderWhenRefresh(true);
        // The classic header's title is found by id inside the library's header view and
        // recoloured.
        TextView headerTitle = (TextView) ptr.getHeader().findViewById(R.id.ptr_classic_header_rotate_view_header_title);
        headerTitle.setTextColor(getResources().getColor(R.color.text_grey));
        ptr.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // The header is released at once instead of waiting for the answer; onSuccess
                // calls refreshComplete again for refresh requests.
                ptr.refreshComplete();
                refresh = true;
                initData();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull is allowed only when the list content cannot scroll further up, so a pull
                // in the middle of the list scrolls instead of refreshing.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });

        Gifts_list.setPagingableListener(new PagingListView.Pagingable() {
            @Override
            public void onLoadMoreItems() {
                refresh = false;
                initData();
            }
        });

        // convert runs on every bind, including reused row views, so each status branch sets
        // label, frame, colour and enabled state together.
        adapter = new CommonAdapter<HomeGiftModel>(getActivity(), giftDatas, R.layout.game_gift_item) {
            @Override
            public void convert(ViewHolder helper, final HomeGiftModel item) {
                helper.setText(R.id.Home_ListItem_giftName, item.getGift_name());
                helper.setText(R.id.Home_ListItem_info, item.getGift_info());
                helper.setProgress(R.id.Home_ListItem_Progress, item.getGift_progress());
                // The same value feeds the bar and the label; a progress of 40 gives a full bar at
                // 40 and a label ending in "40%".
                helper.setText(R.id.Home_ListItem_Progress_Text, "剩余:" + item.getGift_progress() + "%");
                // Only the two recommend constants change the badge; any other value leaves it as
                // the bound view already had it.
                switch (item.getRecommend()) {
                    case ConstantsUtil.NOT_RECOMMENDED:
                        helper.setVisibility(R.id.Home_ListItem_recommend, View.GONE);
                        break;
                    case ConstantsUtil.RECOMMENDED:
                        helper.setVisibility(R.id.Home_ListItem_recommend, View.VISIBLE);
                        break;
                }
                // Only NO_RECEIVE leaves the button enabled, and a disabled view gets no clicks,
                // so the claim listener below can only run for unclaimed gifts.
                switch (item.getStatus()) {
                    case ConstantsUtil.NO_RECEIVE:
                        helper.setText(R.id.Home_ListItem_Status, R.string.recevie);
                        helper.setBackground(R.id.Home_ListItem_Status, R.drawable.btn_frame_blue);
                        helper.getView(R.id.Home_ListItem_Status).setEnabled(true);
                        helper.setTextColor(R.id.Home_ListItem_Status, getActivity().getResources().getColor(R.color.text_blue));
                        break;
                    case ConstantsUtil.HAVE_RECEIVE:
                        helper.setText(R.id.Home_ListItem_Status, R.string.have_recevie);
                        helper.setBackground(R.id.Home_ListItem_Status, R.drawable.btn_frame_gray);
                        helper.getView(R.id.Home_ListItem_Status).setEnabled(false);
                        helper.setTextColor(R.id.Home_ListItem_Status, getActivity().getResources().getColor(R.color.text_grey));
                        break;
                    case ConstantsUtil.HAVE_NO:
                        helper.setText(R.id.Home_ListItem_Status, R.string.have_no);
                        helper.setBackground(R.id.Home_ListItem_Status, R.drawable.btn_frame_gray);
                        helper.getView(R.id.Home_ListItem_Status).setEnabled(false);
                        helper.setTextColor(R.id.Home_ListItem_Status, getActivity().getResources().getColor(R.color.text_grey));
                        break;
                }
                helper.getView(R.id.Home_ListItem_Status).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // A claim needs both the stored phone and userkey to be non-blank, and
                        // then the code dialog must report right before getGift runs; otherwise
                        // LoginActivity opens with request code 1.
                        if (!JStringKit.isBlank(AppPreferences.instance().getString("phone")) && !JStringKit.isBlank(AppPreferences.instance().getString("userkey")))
                            DialogMaker.showCodeDialog(getActivity(), new DialogMaker.CallBack() {
                                @Override
                                public void isRight(boolean right) {
                                    if (right)
                                        getGift(item.getGift_id());

                                }
                            });
                        else
                            startActivityForResult(new Intent(getActivity(), LoginActivity.class), 1);
                    }
                });
                // Tapping the row opens MyGiftDetailActivity for a claimed gift and
                // GiftDetailsActivity for any other status, both with the gift_id extra.
                helper.getView(R.id.layout).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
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
        Gifts_list.setAdapter(adapter);

        // Load-more stays off until an answer holding at least one gift turns it on.
        Gifts_list.setHasMoreItems(false);
        initData();
    }

    /**
     * Sends phone, userkey, game id and page, in that order, to "gift". The page number is worked
     * out here from the refresh flag.
     */
    private void initData() {
        List<String> params = new ArrayList<String>();
        params.add(AppPreferences.instance().getString("phone"));
        params.add(AppPreferences.instance().getString("userkey"));
        params.add(gameId + "");
        // The answer is handled in the mode of its own request, even when a pull starts while a
        // load-more is pending, and a request that fails puts page back as it was.
        final boolean isRefresh = refresh;
        final int lastPage = page;
        // With page at 3, a load-more sends page 4, while a pull sends page 1.
        if (refresh)
            page = 1;
        else
            page++;
        params.add(page + "");
        HttpConnent.get("gift", params, true, new HttpConnent.HttpCallBack() {
            @Override
            public void onSuccess(String result) {
                hideLoading();
                try {
                    JSONArray jsonArray = new JSONArray(result);
                    // A refresh answer clears the list and releases the header; a load-more answer
                    // ends the footer and is added after the rows already shown.
                    if (isRefresh) {
                        giftDatas.clear();
                        ptr.refreshComplete();
                    } else {
                        Gifts_list.onFinishLoading(false, null);
                    }
                    // An empty page turns load-more off and a non-empty one turns it on, so paging
                    // stops only after the server returns an empty array.
                    if (HomeGiftModel.JsonToArray(jsonArray).size() == 0) {
                        Gifts_list.setHasMoreItems(false);
                    } else {
                        Gifts_list.setHasMoreItems(true);
                    }
                    giftDatas.addAll(HomeGiftModel.JsonToArray(jsonArray));
                    // The empty view depends on the whole list after the merge, so an empty last
                    // page never shows it while earlier rows exist.
                    if (giftDatas.size() == 0)
                        listnull.setVisibility(View.VISIBLE);
                    else
                        listnull.setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                    page = lastPage;
                    Gifts_list.onFinishLoading(false, null);
                }
            }

            @Override
            public void onError(String msg) {
                hideLoading();
                // A server-reported error restores page, ends the footer and shows the server's
                // message.
                page = lastPage;
                Gifts_list.onFinishLoading(false, null);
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
                // A failed request undoes its change to page, so the next load-more asks for the
                // same page.
                page = lastPage;
                Gifts_list.onFinishLoading(false, null);
                ToastMaker.showShortToast(R.string.net_error);
                // The error view appears only when there is nothing to show; otherwise the rows
                // already loaded stay and only the toast appears.
                if (giftDatas.size() == 0)
                    neterror.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Tapping the error view hides it and reloads from page 1.
     */
    @OnClick(value = {R.id.neterror})
    public void OnClick(View v) {
        switch (v.getId()) {
            case R.id.neterror:
                neterror.setVisibility(View.GONE);
                refresh = true;
                initData();
                break;
        }
    }

    /**
     * Sends phone, userkey and gift id to "gift/get", showing a wait dialog that every callback
     * dismisses.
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
                // The list reloads page one before the answer is parsed, so the claimed gift's new
                // status shows even if the parsing below fails.
                refresh = true;
                initData();
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    jsonObject.getString("msg");
                    // Both "msg" and "code" must be present; getString throws JSONException for a
                    // missing key, and then no dialog is shown.
                    final String code = jsonObject.getString("code");
                    // The message is HTML-styled text with the code in a coloured font; button
                    // position 0 copies the code and position 1 only closes the dialog.
                    showAlertDialog(null, "您的礼包已领取成功，请尽快使用。<br>礼包码:<font color=\"#fca258\">" + code + "</font>", new String[]{"复制礼包码", "返回"}, new DialogMaker.DialogCallBack() {
                        @Override
                        public void onCancelDialog(Dialog dialog, Object tag) {

                        }

                        @Override
                        public void onButtonClicked(Dialog dialog, int position, Object tag) {
                            switch (position) {
                                case 0:
                                    // The code is passed to setText on the application instance's
                                    // cmb, then a toast confirms the copy.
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
            public void onError(String msg) {
                dismissDialog();
                ToastMaker.showShortToast(msg);
            }

            @Override
            public void onLogin() {
                dismissDialog();
                startActivity(new Intent(getActivity(), LoginActivity.class));
            }

            @Override
            public void onFailure(HttpException e) {
                dismissDialog();
                ToastMaker.showShortToast(R.string.net_error);
            }
        });
    }

    /**
     * onPageStart here and onPageEnd in onPause bracket each visible period under the fragment's
     * name.
     */
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("GameGiftFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("GameGiftFragment");
    }

    /**
     * The loading view is shown only from initParams, and each initData callback hides it.
     */
    private void showLoading() {
        loading.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        loading.setVisibility(View.GONE);
    }
}
