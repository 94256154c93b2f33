/*
 * Shows the signed-in user's gifts in a paging list with pull-to-refresh, loading one page at a
 * time from "account/gift". initData is the single loader: callers first set the shared refresh
 * flag, and initData uses it to reset or advance page and to decide whether the answer replaces or
 * extends giftDatas. The loading, neterror and listnull views are switched from the request
 * callbacks. A login-required answer opens LoginActivity with request code 1, and a successful
 * return reloads from page 1. Tapping a gift opens a detail screen chosen from its status.
 */
package com.minelor.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnItemClick;
import com.galvovik.listview.PagingListView;
import com.minelor.adapter.CommonAdapter;
import com.minelor.adapter.ViewHolder;
import com.minelor.game.R;
import com.minelor.http.HttpConnent;
import com.minelor.model.HomeGiftModel;
import com.minelor.util.AppPreferences;
import com.minelor.util.ConstantsUtil;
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

public class MyGiftsActivity extends BaseActivity{
    @ViewInject(R.id.Gifts_list)
    PagingListView giftsList;
    @ViewInject(R.id.ptr)
    PtrFrameLayout ptr;
    @ViewInject(R.id.loading)
    LinearLayout loading;
    @ViewInject(R.id.neterror)
    LinearLayout neterror;
    @ViewInject(R.id.title)
    TextView title;
    @ViewInject(R.id.back)
    LinearLayout back;
    @ViewInject(R.id.iv_listnull)
    ImageView iv_listnull;
    @ViewInject(R.id.tv_listnull)
    TextView tv_listnull;
    @ViewInject(R.id.listnull)
    LinearLayout listnull;
    /**
     * Renders giftDatas rows through convert; initData changes giftDatas and then calls
     * notifyDataSetChanged so the list redraws.
     */
    private CommonAdapter<HomeGiftModel> adapter;
    private List<HomeGiftModel> giftDatas;
    /**
     * Mode for the next initData call: true restarts at page 1 and replaces the list, false
     * fetches the next page and appends. Every caller sets it just before calling initData.
     */
    private boolean refresh;
    /**
     * 1-based number of the last page requested; initData changes it before sending and the
     * failure paths put it back.
     */
    private int page;

    @Override
    protected int getLayoutId() {
        return R.layout.gifts;
    }

    @Override
    protected void initParams() {
        // Stays visible until the first request callback calls hideLoading.
        showLoading();
        refresh = true;
        page = 1;
        title.setText(R.string.my_area);
        iv_listnull.setImageResource(R.drawable.img_nogift);
        tv_listnull.setText(R.string.no_gift_to_recive_see_you_tommoro);
        giftDatas = new ArrayList<HomeGiftModel>();
        StoreHouseHeader header = new StoreHouseHeader(this);
        header.setPadding(0, DisplayUtil.dip2px(this, 20), 0, DisplayUtil.dip2px(this, 20));
        header.initWithString("GIFT");
        header.setTextColor(getResources().getColor(R.color.text_blue));
        // The refresh header takes 1500 ms to close after refreshComplete.
        ptr.setDurationToCloseHeader(1500);
        ptr.setHeaderView(header);
        ptr.addPtrUIHandler(header);
        ptr.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Closes the header right away instead of holding it open for the request;
                // onSuccess calls refreshComplete again for refresh requests.
                ptr.refreshComplete();;
                refresh = true;
                initData();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull starts a refresh only when the list is scrolled to its top, so pulling
                // mid-list just scrolls.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, giftsList, header);
            }
        });
        giftsList.setPagingableListener(new PagingListView.Pagingable() {

            @Override
            public void onLoadMoreItems() {
                // Load-more runs initData with refresh false, so page goes up by one and the new
                // rows are appended.
                refresh = false;
                initData();
            }
        });
        adapter = new CommonAdapter<HomeGiftModel>(MyGiftsActivity.this, giftDatas, R.layout.home_list_item) {
            @Override
            public void convert(ViewHolder helper, final HomeGiftModel item) {
                helper.setImageByUrl(R.id.Home_ListItem_giftIcon, item.getGift_icon());
                helper.setText(R.id.Home_ListItem_giftName, item.getGift_name());
                helper.setText(R.id.Home_ListItem_info, item.getGift_info());
                helper.setProgress(R.id.Home_ListItem_Progress, item.getGift_progress());
                // Shows the progress number with a percent sign, e.g. progress 40 gives a label
                // ending in "40%".
                helper.setText(R.id.Home_ListItem_Progress_Text,
                        "\u5269\u4f59:" + item.getGift_progress() + "%");
                // Any recommend value other than the two constants leaves the badge visibility as
                // it was.
                switch (item.getRecommend()) {
                    case ConstantsUtil.NOT_RECOMMENDED:
                        helper.setVisibility(R.id.Home_ListItem_recommend, View.GONE);
                        break;
                    case ConstantsUtil.RECOMMENDED:
                        helper.setVisibility(R.id.Home_ListItem_recommend, View.VISIBLE);
                        break;

                    default:
                        break;
                }
                // The status chooses the button label, frame and text colour; received and
                // none-left share the grey look, and any other status changes nothing.
                switch (item.getStatus()) {
                    case ConstantsUtil.NO_RECEIVE:
                        helper.setText(R.id.Home_ListItem_Status, R.string.recevie);
                        helper.setBackground(R.id.Home_ListItem_Status,
                                R.drawable.btn_frame_blue);
                        helper.setTextColor(R.id.Home_ListItem_Status,
                                getResources().getColor(R.color.text_blue));
                        break;
                    case ConstantsUtil.HAVE_RECEIVE:
                        helper.setText(R.id.Home_ListItem_Status, R.string.have_recevie);
                        helper.setBackground(R.id.Home_ListItem_Status,
                                R.drawable.btn_frame_gray);
                        helper.setTextColor(R.id.Home_ListItem_Status,
                                getResources().getColor(R.color.text_grey));
                        break;
                    case ConstantsUtil.HAVE_NO:
                        helper.setText(R.id.Home_ListItem_Status, R.string.have_no);
                        helper.setBackground(R.id.Home_ListItem_Status,
                                R.drawable.btn_frame_gray);
                        helper.setTextColor(R.id.Home_ListItem_Status,
                                getResources().getColor(R.color.text_grey));
                        break;

                    default:
                        break;
                }
                // Tapping the row opens MyGiftDetailActivity for a received gift and
                // GiftDetailsActivity for any other status, passing gift_id to both.
                helper.getView(R.id.layout).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (item.getStatus() == ConstantsUtil.HAVE_RECEIVE) {
                            Intent i = new Intent(MyGiftsActivity.this, MyGiftDetailActivity.class);
                            i.putExtra("gift_id", item.getGift_id());
                            startActivity(i);
                        } else {
                            Intent i = new Intent(MyGiftsActivity.this, GiftDetailsActivity.class);
                            i.putExtra("gift_id", item.getGift_id());
                            startActivity(i);
                        }
                    }
                });
            }
        };
        giftsList.setAdapter(adapter);
        // Paging stays off until an answer with at least one gift turns it on.
        giftsList.setHasMoreItems(false);
        // First load: refresh is true, so page 1 is fetched.
        initData();
    }

    /**
     * Builds the request parameters as phone, userkey, page, using the refresh flag to choose the
     * page, e.g. page 2 with refresh false sends 3, and refresh true sends 1.
     */
    private void initData() {
        List<String> params = new ArrayList<String>();
        params.add(AppPreferences.instance().getString("phone"));
        params.add(AppPreferences.instance().getString("userkey"));
        // The answer is handled in the mode of its own request, even when a pull starts while a
        // load-more is pending, and a request that fails puts page back as it was.
        final boolean isRefresh = refresh;
        final int lastPage = page;
        if (refresh) {
            page = 1;
        } else {
            page++;
        }
        // The page goes last and as a string; the order phone, userkey, page is how
        // HttpConnent.get receives them.
        params.add(page+"");
        HttpConnent.get("account/gift", params, true, new HttpConnent.HttpCallBack() {
            @Override
            public void onSuccess(String result) {
                hideLoading();
                try {
                    JSONArray jsonArray = new JSONArray(result);
                    // A refresh empties the list before the new page is added, so old rows never
                    // mix with fresh ones; a load-more only ends the paging footer.
                    if(isRefresh){
                        giftDatas.clear();
                        ptr.refreshComplete();
                    }else{
                        giftsList.onFinishLoading(false, null);
                    }
                    // An empty page shows the no-more toast and stops load-more; any rows turn it
                    // back on, so paging goes on until a page comes back empty.
                    if (HomeGiftModel.JsonToArray(jsonArray).size()==0) {
                        ToastMaker.showShortToast(R.string.have_no_more);
                        giftsList.setHasMoreItems(false);
                    }else{
                        giftsList.setHasMoreItems(true);
                    }
                    giftDatas.addAll(HomeGiftModel.JsonToArray(jsonArray));
                    // The empty-state view depends on the whole list, not the last page, e.g. an
                    // empty page 3 after two full pages keeps it hidden.
                    if(giftDatas.size()==0){
                        listnull.setVisibility(View.VISIBLE);
                    }else{
                        listnull.setVisibility(View.GONE);
                    }
                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                    // An answer that is not a JSON array counts as a failed request, so page
                    // returns to its value before the call.
                    page = lastPage;
                    giftsList.onFinishLoading(false, null);
                }
            }

            @Override
            public void onError(String msg) {
                hideLoading();
                page = lastPage;
                giftsList.onFinishLoading(false, null);
                ToastMaker.showShortToast(msg);
            }

            @Override
            public void onLogin() {
                hideLoading();
                // Request code 1 is the one onActivityResult checks to reload after logging in.
                startActivityForResult(new Intent(MyGiftsActivity.this, LoginActivity.class), 1);
            }

            @Override
            public void onFailure(HttpException e) {
                hideLoading();
                page = lastPage;
                giftsList.onFinishLoading(false, null);
                ToastMaker.showShortToast(R.string.net_error);
                // The full-screen error view only appears when nothing is listed; if gifts are
                // already shown they stay, with just the toast.
                if(giftDatas.size()==0){
                    neterror.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * The error view works as a retry button: it hides itself and reloads from page 1.
     */
    @OnClick({R.id.back, R.id.neterror})
    public void OnClick(View view) {
        switch (view.getId()) {
            case R.id.neterror:
                neterror.setVisibility(View.GONE);
                refresh = true;
                initData();
                break;
            case R.id.back:
                finish();
                break;
        }
    }

    /**
     * Uses position to read the gift from the adapter and always opens MyGiftDetailActivity with
     * its gift_id.
     */
    @OnItemClick(value = R.id.Gifts_list)
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        Intent i = new Intent(this, MyGiftDetailActivity.class);
        i.putExtra("gift_id", adapter.getItem(position).getGift_id());
        startActivity(i);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with MobclickAgent.onPause below so the analytics session covers the time this
        // screen is in front.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the login screen started by onLogin reloads the list from
        // page 1; a cancelled login leaves the screen as it was.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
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
