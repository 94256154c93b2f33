/*
 * Runs the search entry screen. It shows hot keywords from the app config in a grid and the saved
 * history from the local database in a list. Picking an entry from either, or submitting typed
 * text, records it through SearchHistory.cacheHistory, opens SearchResultActivity with the text
 * under "content" and closes this screen. One button serves as both search and cancel: a text
 * watcher flips status whenever the field becomes blank or non-blank. History is reloaded and its
 * adapter rebuilt on every onResume.
 */
package com.minelor.activity;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.minelor.adapter.CommonAdapter;
import com.minelor.adapter.ViewHolder;
import com.minelor.application.LocalApplication;
import com.minelor.db.SearchHistory;
import com.minelor.game.R;
import com.minelor.util.JStringKit;
import com.minelor.view.GrapeGridview;
import com.minelor.view.GrapeListview;
import com.minelor.view.ToastMaker;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

/**
 * 点击搜索弹出搜索热门界面
 * 
 */
public class SearchActivity extends BaseActivity {
	@ViewInject(R.id.lv_historical_records)
	GrapeListview lvhistoricalrecords;// 历史记录
	@ViewInject(R.id.lv_popular_search)
	GrapeGridview gvPopularSearch;// 热门搜索
	@ViewInject(R.id.btn_search)
	TextView btn_search;// 搜索/取消
	@ViewInject(R.id.clearHistory)
	TextView clearHistory;
	@ViewInject(R.id.et_search)
	EditText et_search;
	private List<SearchHistory> historicalDatas;// 历史记录的数据

	private List<String> popularDatas;// 热门搜索数据
	private CommonAdapter<SearchHistory> historicalAdapter;// 历史记录的适配器
	private CommonAdapter<String> popularAdapter;// 热门搜索的适配器
	/**
	 * Changed only through changeBtnCancel and changeBtnSearch, so the flag and the button label
	 * always match.
	 */
	private boolean status;// true搜索 false取消

	@Override
	protected int getLayoutId() {
		return R.layout.search_layout;
	}

	@Override
	protected void initParams() {
		// Starts in cancel mode. The setText at the end of initParams fires the watcher, so a
		// saved keyword switches the button to search.
		changeBtnCancel();
		// This list backs the grid adapter, and the click handler indexes it by the clicked
		// position.
		popularDatas = LocalApplication.getInstance().config.getHotkeyword();
		popularAdapter = new CommonAdapter<String>(SearchActivity.this,
				popularDatas, R.layout.popular_search_item) {
			@Override
			public void convert(ViewHolder helper, String item) {
				helper.setText(R.id.itemContent, item);
			}
		};
		gvPopularSearch.setAdapter(popularAdapter);
		gvPopularSearch.setHasMoreItems(false);
		gvPopularSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				et_search.setText(popularDatas.get(position));
				SearchHistory.cacheHistory(popularDatas.get(position));
				Intent intent = new Intent(SearchActivity.this,
						SearchResultActivity.class);
				intent.putExtra("content", popularDatas.get(position));
				startActivity(intent);
				finish();
			}
		});

		et_search.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Runs after every edit, including programmatic setText calls, so the button mode
				// always tracks the current text.
				if (JStringKit.isBlank(et_search.getText().toString())) {
					changeBtnCancel();
				} else {
					changeBtnSearch();
				}
			}
		});
		et_search.setText(LocalApplication.getInstance().config.getKeyword());
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);

		// Querying on every resume shows history changes made while another screen was open.
		try {
			historicalDatas = LocalApplication
					.getInstance()
					.dbUtils
					.findAll(
							Selector.from(SearchHistory.class).orderBy("", true));
			if (historicalDatas != null) {
				historicalAdapter = new CommonAdapter<SearchHistory>(
						SearchActivity.this, historicalDatas,
						R.layout.historical_records_item) {
					@Override
					public void convert(ViewHolder helper,
							final SearchHistory item) {
						helper.setText(R.id.content, item.getContent());
						helper.getView(R.id.delete).setOnClickListener(
								new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										// A delete removes the row from the in-memory list,
										// refreshes the adapter, then deletes the stored entry by
										// its content; item is the value this row was bound to.
										if (item != null) {
											historicalDatas.remove(item);
											historicalAdapter
													.notifyDataSetChanged();
											SearchHistory
													.deleteItem(item
															.getContent());
										}
									}
								});
					}
				};
				lvhistoricalrecords.setAdapter(historicalAdapter);
				lvhistoricalrecords.setHasMoreItems(false);
				lvhistoricalrecords
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								// A history pick follows the same path as a hot keyword: fill the
								// field, cache it, open the results and close.
								et_search.setText(historicalDatas
										.get(position).getContent());
								SearchHistory.cacheHistory(historicalDatas
										.get(position).getContent());
								Intent intent = new Intent(SearchActivity.this,
										SearchResultActivity.class);
								intent.putExtra("content", historicalDatas.get(
										position).getContent());
								startActivity(intent);
								finish();
							}
						});
			}
		} catch (DbException e) {
			// A database error is only printed; the list keeps whatever adapter it had before, or
			// stays empty on the first load.
			e.printStackTrace();
		}
	}

	@OnClick({ R.id.btn_search, R.id.clearHistory })
	public void OnClick(View view) {
		switch (view.getId()) {
		case R.id.btn_search:
			// status is true only when the field holds non-blank text, so the button searches then
			// and otherwise just closes.
			if (status) {
				if (JStringKit.isBlank(et_search.getText().toString())) {
					ToastMaker.showLongToast(R.string.search_content_can_not_empty);
				} else {
					SearchHistory.cacheHistory(et_search.getText().toString());
					Intent i = new Intent(this, SearchResultActivity.class);
					i.putExtra("content", et_search.getText().toString());
					startActivity(i);
					finish();
				}
			} else {
				finish();
			}
			break;
		case R.id.clearHistory:
			// historicalDatas is null when loading failed or found nothing. The stored history is
			// cleared either way.
			if (historicalDatas != null) {
				historicalDatas.clear();
				historicalAdapter.notifyDataSetChanged();
			}
			SearchHistory.clearAll();
			break;
		}
	}

	/**
	 * 改变按钮文字
	 * 
	 */
	private void changeBtnCancel() {
		btn_search.setText(R.string.cancel);
		status = false;
	}

	/**
	 * 改变按钮文字
	 * 
	 */
	private void changeBtnSearch() {
		btn_search.setText(R.string.search);
		status = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
