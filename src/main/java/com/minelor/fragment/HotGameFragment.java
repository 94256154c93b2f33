/*
 * Shows a paged list of games fetched from the "game/hot" endpoint. Pull-to-refresh reloads page
 * 1, and scrolling to the end loads the next page. Both triggers set the shared refresh flag and
 * call initData, which moves page and sends the request. The callback then replaces or extends
 * datas, the list MyAdapter draws from. A broadcast receiver, registered in initParams and
 * unregistered in onDestroy, passes download progress and state changes to adapter rows by id,
 * while request outcomes toggle the loading, empty and network-error panels.
 */
package com.minelor.fragment;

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
import com.minelor.activity.LoginActivity;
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

public class HotGameFragment extends BaseFragment {

	@ViewInject(R.id.HotGame_list)
	PagingListView HotGame_list;

	@ViewInject(R.id.neterror)
	LinearLayout neterror;

	@ViewInject(R.id.listnull)
	LinearLayout listnull;

	@ViewInject(R.id.ptr)
	PtrFrameLayout ptr;

	@ViewInject(R.id.loading)
	LinearLayout loading;
	
	@ViewInject(R.id.iv_listnull)
	ImageView iv_listnull;
	
	@ViewInject(R.id.tv_listnull)
	TextView tv_listnull;

	/**
	 * Built over the same datas list, so each change to datas must be followed by
	 * notifyDataSetChanged for rows to update.
	 */
	private MyAdapter adapter;

	/**
	 * Page number of the most recent request: 1 after a refresh, one higher after each load-more,
	 * and restored to its old value when a request fails.
	 */
	private int page;

	private List<HotGameModel> datas;

	/**
	 * Mode for the next initData call: true reloads from page 1 and replaces the rows, false
	 * appends the next page.
	 */
	private boolean refresh;

	@Override
	protected int getLayoutId() {
		return R.layout.hot_game;
	}

	@Override
	protected void initParams() {
		// Stays visible until the first callback of any kind hides it.
		showLoading();
		refresh = true;
		page = 1;
		datas = new ArrayList<HotGameModel>();
		adapter = new MyAdapter(datas, getActivity(), HotGame_list);
		HotGame_list.setAdapter(adapter);
		
		//ptr下拉刷新
		StoreHouseHeader header = new StoreHouseHeader(getActivity());
		// Pads the header by 20dp above and below, converted to pixels for this screen.
		header.setPadding(0, DisplayUtil.dip2px(getActivity(), 20), 0, DisplayUtil.dip2px(getActivity(), 20));
		header.initWithString("GIFT GAME");
	    header.setTextColor(getActivity().getResources().getColor(R.color.text_blue));
		// The header takes 1500 ms to close after refreshComplete.
		ptr.setDurationToCloseHeader(1500);
	    ptr.setHeaderView(header);
	    ptr.addPtrUIHandler(header);
		ptr.setPtrHandler(new PtrHandler() {

			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				refresh = true;
				initData();
			}

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content,
					View header) {
				// A pull starts only when HotGame_list itself is scrolled to its top; the content
				// view passed in is ignored.
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, HotGame_list,
						header);
			}
		});
		
		//paginglist加载更多
		HotGame_list.setPagingableListener(new PagingListView.Pagingable() {

			@Override
			public void onLoadMoreItems() {
				refresh = false;
				initData();
			}
		});
		// Load-more stays off until a response brings items, since onSuccess turns it back on only
		// for a non-empty page.
		HotGame_list.setHasMoreItems(false);
		// First load: refresh is true, so page 1 is requested.
		initData();
		// Registered once, as onDestroy unregisters once; rows follow downloads while another
		// screen is on top.
		getActivity().registerReceiver(mReceiver, DownloadService.stateFilter());
	}

	private void initData() {
		List<String> params = new ArrayList<String>();
		// The answer is handled in the mode of its own request, even when a pull starts while a
		// load-more is pending, and a request that fails puts page back as it was.
		final boolean isRefresh = refresh;
		final int lastPage = page;
		// Example: with page 3, a load-more requests page 4, and a failure puts page back to 3; a
		// refresh requests page 1 whatever page was.
		if (refresh) {
			page = 1;
		} else {
			page++;
		}
		// The page number is the only request parameter, sent as a string.
		params.add("" + page);
		HttpConnent.get("game/hot", params, true, new HttpConnent.HttpCallBack() {

			@Override
			public void onSuccess(String result) {
				hideLoading();
				try {
					JSONArray jsonArray = new JSONArray(result);
					// Old rows are cleared only after the reply parses, so a refresh that fails
					// keeps the current list on screen.
					if (isRefresh) {
						datas.clear();
						ptr.refreshComplete();
					} else {
						HotGame_list.onFinishLoading(false, null);
					}
					// An empty page shows the "no more" toast and stops further load-more; a page
					// with items enables it again.
					if (HotGameModel.JsonToArray(jsonArray).size() == 0) {
						ToastMaker.showShortToast(R.string.have_no_more);
						HotGame_list.setHasMoreItems(false);
					} else {
						HotGame_list.setHasMoreItems(true);
					}
					datas.addAll(HotGameModel.JsonToArray(jsonArray));
					// The empty panel depends on the total row count, so an empty later page
					// leaves existing rows showing without the panel.
					if (datas.size() == 0) {
						listnull.setVisibility(View.VISIBLE);
					} else {
						listnull.setVisibility(View.GONE);
					}
					adapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
					page = lastPage;
					HotGame_list.onFinishLoading(false, null);
					ptr.refreshComplete();
				}
			}

			@Override
			public void onError(String msg) {
				hideLoading();
				// A server-side error message is shown as a toast; unlike onFailure, the
				// network-error panel is not shown.
				page = lastPage;
				HotGame_list.onFinishLoading(false, null);
				ptr.refreshComplete();
				ToastMaker.showShortToast(msg);
			}

			@Override
			public void onLogin() {
				// Hides the loading panel and opens LoginActivity.
				hideLoading();
				getActivity().startActivity(new Intent(getActivity(), LoginActivity.class));
			}

			@Override
			public void onFailure(HttpException e) {
				hideLoading();
				page = lastPage;
				HotGame_list.onFinishLoading(false, null);
				ptr.refreshComplete();
				ToastMaker.showShortToast(R.string.net_error);
				// The network-error panel appears only when nothing is listed; with rows present,
				// the toast alone reports the failure.
				if (datas.size() == 0) {
					neterror.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	@OnClick({ R.id.neterror })
	public void OnClick(View v) {
		switch (v.getId()) {
		case R.id.neterror:
			// Tapping the error panel hides it and retries from page 1.
			neterror.setVisibility(View.GONE);
			refresh = true;
			initData();
			break;
		default:
			break;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with onPageStart in onResume so page-time analytics covers only the visible
		// period.
		MobclickAgent.onPageEnd("HotGameFragment");
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("HotGameFragment");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Matches the single registration in initParams.
		getActivity().unregisterReceiver(mReceiver);
	}

	private void showLoading() {
		loading.setVisibility(View.VISIBLE);
	}

	private void hideLoading() {
		loading.setVisibility(View.GONE);
	}
	
	/**
	 * Maps each download broadcast action to a row update in the adapter; the id extra defaults to
	 * 0 when missing.
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if ("action_update".equals(intent.getAction())) {
				// The finished value is passed unchanged to upProgress for the row's progress.
				int finished = intent.getIntExtra("finished", 0);
				int id = intent.getIntExtra("id", 0);
				adapter.upProgress(id, finished);
			} else if ("action_stop"
					.equals(intent.getAction())) {
				int id = intent.getIntExtra("id", 0);
				adapter.refreshView(id, HotGameModel.STOP);
			} else if ("action_fail".equals(intent
					.getAction())) {
				int id = intent.getIntExtra("id", 0);
				adapter.refreshView(id, HotGameModel.FAIL);
			} else if ("action_finished".equals(intent
					.getAction())
					|| "action_uninstall".equals(intent
							.getAction())) {
				// A finished download and an uninstall both return the row to the WAITING state.
				int id = intent.getIntExtra("id", 0);
				adapter.refreshView(id, HotGameModel.WAITING);
			} else if ("action_resume".equals(intent
					.getAction())) {
				int id = intent.getIntExtra("id", 0);
				adapter.refreshView(id, HotGameModel.LOADING);
			} else if ("action_install".equals(intent
					.getAction())) {
				int id = intent.getIntExtra("id", 0);
				adapter.refreshView(id, HotGameModel.INSTALLED);
			}
		}

	};
}
