/*
 * Shows a paged list of games that is loaded from the game/first endpoint. Pull-to-refresh reloads
 * it from page 1, and scrolling to the end fetches the next page. The shared fields refresh and
 * page choose which request initData sends. Each callback snapshots both values so it can apply
 * its answer and roll back on failure. A receiver registered on the host activity forwards
 * download broadcasts to the adapter, which updates the matching rows.
 */
package com.minelor.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class FirstGameFragment extends BaseFragment {
	@ViewInject(R.id.ptr)
	PtrFrameLayout ptr;
	@ViewInject(R.id.HotGame_list)
	PagingListView HotGame_list;
	/**
	 * Backs the adapter. Only a successful refresh clears it, and every successful load appends to
	 * it.
	 */
	private List<HotGameModel> datas;
	private MyAdapter adapter;
	// true：从第一页重新加载；false：加载下一页
	private boolean refresh;
	// 页面
	private int page;

	@ViewInject(R.id.iv_listnull)
	ImageView iv_listnull;
	@ViewInject(R.id.tv_listnull)
	TextView tv_listnull;

	@ViewInject(R.id.listnull)
	LinearLayout listnull;
	@ViewInject(R.id.neterror)
	LinearLayout neterror;

	@ViewInject(R.id.loading)
	LinearLayout loading;

	@Override
	protected int getLayoutId() {
		return R.layout.hot_game;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("FirstGameFragment");
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(mReceiver);
	}

	@Override
	protected void initParams() {
		// The loading overlay stays until the first callback of any kind hides it.
		showLoading();
		refresh = true;
		page = 1;
		datas = new ArrayList<HotGameModel>();

		adapter = new MyAdapter(datas, getActivity(), HotGame_list);
		HotGame_list.setAdapter(adapter);
		/**
		 * 创建StoreHouseHeader
		 */
		final StoreHouseHeader header = new StoreHouseHeader(getActivity());
		// Puts 20 dp of padding above and below the header text, converted to pixels for this
		// screen.
		header.setPadding(0, DisplayUtil.dip2px(getActivity(), 20), 0, DisplayUtil.dip2px(getActivity(), 20));
		header.initWithString("GIFT GAME");
		header.setTextColor(getActivity().getResources().getColor(R.color.text_blue));

		// The header takes 1500 ms to close after refreshComplete.
		ptr.setDurationToCloseHeader(1500);
		ptr.setHeaderView(header);
		ptr.addPtrUIHandler(header);

		/**
		 * 下拉刷新 Listview
		 */
		ptr.setPtrHandler(new PtrHandler() {
			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				refresh = true;
				initData();
			}

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				// Checks the list itself rather than the content argument, so a pull starts only
				// when the list is scrolled to its top.
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, HotGame_list, header);
			}
		});

		HotGame_list.setPagingableListener(new PagingListView.Pagingable() {
			@Override
			public void onLoadMoreItems() {
				refresh = false;
				initData();
			}
		});
		// Paging stays off until the first answer arrives; onSuccess turns it on once a page
		// returns items.
		HotGame_list.setHasMoreItems(false);
		initData();
		// Registered once, as onDestroy unregisters once; rows follow downloads while another
		// screen is on top.
		// The receiver is registered on the host activity, so the unregister in onDestroy must
		// reach that same activity.
		getActivity().registerReceiver(mReceiver, DownloadService.stateFilter());
	}

	private void initData() {
		List<String> params = new ArrayList<String>();
		// The answer is handled in the mode of its own request, even when a pull starts while a
		// load-more is pending, and a request that fails puts page back as it was.
		final boolean isRefresh = refresh;
		final int lastPage = page;
		// Example: at page 3 a load-more sends 4, and if it fails page goes back to 3. A refresh
		// sends 1, and on failure it also goes back to 3, so the next load-more asks for 4.
		if (refresh) {
			page = 1;

		} else {
			page += 1;
		}
		params.add(page + "");
		HttpConnent.get("game/first", params, true, new HttpConnent.HttpCallBack() {

			@Override
			public void onSuccess(String result) {
				hideLoading();

				try {
					JSONArray jsonArray = new JSONArray(result);
					// A refresh drops the old rows only here, after a valid array has parsed, so a
					// refresh that fails keeps the current list.
					if (isRefresh) {
						datas.clear();
						ptr.refreshComplete();
					} else {
						HotGame_list.onFinishLoading(false, null);
					}
					// An empty page stops further load-more calls, and a non-empty one allows the
					// next.
					if (HotGameModel.JsonToArray(jsonArray).size() == 0) {
						ToastMaker.showShortToast(R.string.have_no_more);
						HotGame_list.setHasMoreItems(false);
					} else {
						HotGame_list.setHasMoreItems(true);
					}
					datas.addAll(HotGameModel.JsonToArray(jsonArray));
					// The empty view reflects the whole list, not just this page, so an empty
					// later page leaves it hidden.
					if (datas.size() == 0) {
						listnull.setVisibility(View.VISIBLE);
					} else {
						listnull.setVisibility(View.GONE);
					}
					adapter.notifyDataSetChanged();
				} catch (JSONException e) {
					// A parse failure is handled like an error: page rolls back and both spinners
					// stop.
					e.printStackTrace();
					page = lastPage;
					HotGame_list.onFinishLoading(false, null);
					ptr.refreshComplete();
				}

			}

			@Override
			public void onError(String msg) {
				hideLoading();
				ToastMaker.showShortToast(msg);
				page = lastPage;
				HotGame_list.onFinishLoading(false, null);
				ptr.refreshComplete();
			}

			@Override
			public void onLogin() {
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
				// The error view covers only an empty list. When rows are already shown, the toast
				// is the only sign of the failure.
				if (datas.size() == 0)
					neterror.setVisibility(View.VISIBLE);
			}
		});
	}

	@OnClick({ R.id.neterror })
	public void OnClick(View v) {
		switch (v.getId()) {
		// Retrying from the error view always reloads page 1.
		case R.id.neterror:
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
		MobclickAgent.onPageEnd("FirstGameFragment");
	}

	private void showLoading() {
		loading.setVisibility(View.VISIBLE);

	}

	private void hideLoading() {

		loading.setVisibility(View.GONE);

	}

	/**
	 * Maps download broadcasts to row updates by game id, and a missing id extra reads as 0. Both
	 * finished and uninstall reset the row to WAITING.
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
}
