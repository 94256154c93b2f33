/*
 * Adds scroll-triggered paging to ListView. The scroll listener installed by init notices when the
 * end of the list is visible, marks a load in progress, shows the loading footer and asks the
 * Pagingable listener for more items. The caller then reports back through onFinishLoading or
 * setHasMoreItems, which clear the loading state and remove the footer. isLoading, hasMoreItems
 * and footerAdded are shared between the listener, setAdapter and the show/hide helpers. Because
 * hasMoreItems starts false, nothing loads until setHasMoreItems(true) has been called.
 */
package com.galvovik.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.galvovik.gridview.R;

import java.util.List;

/**
 * 分页 ListView：滑到最后一项时回调 Pagingable.onLoadMoreItems()，加载期间底部显示“加载中”。
 * 调用方加载完成后调用 onFinishLoading，或用 setHasMoreItems 告诉它还有没有更多数据。
 */
public class PagingListView extends ListView {

	public interface Pagingable {
		void onLoadMoreItems();
	}

	/**
	 * True from the moment a load is requested until onFinishLoading, so the repeated onScroll
	 * callbacks in between do not request the same page again.
	 */
	private boolean isLoading;
	private boolean hasMoreItems;
	private Pagingable pagingableListener;
	private View loadingView;
	/**
	 * Tracks whether loadingView is currently attached as a footer, so it is added at most once
	 * and only removed while attached.
	 */
	private boolean footerAdded;

	public PagingListView(Context context) {
		super(context);
		init();
	}

	public PagingListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PagingListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		isLoading = false;
		// Inflated once, with this list as parent only for layout params and not attached; the
		// same view is added and removed as the footer.
		loadingView = LayoutInflater.from(getContext()).inflate(R.layout.loading_view, this, false);
		setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// 最后一项可见、还有更多数据且不在加载中时，加载下一页
				int lastVisibleItem = firstVisibleItem + visibleItemCount;
				// Example: firstVisibleItem 10 and visibleItemCount 5 give lastVisibleItem 15,
				// which reaches a totalItemCount of 15 and triggers a load; a totalItemCount of 0
				// means an empty list and never loads.
				if (totalItemCount > 0 && lastVisibleItem >= totalItemCount && hasMoreItems && !isLoading
						&& pagingableListener != null) {
					// The flag and footer are set before the listener runs, so a listener that
					// calls onFinishLoading synchronously still leaves a consistent state.
					isLoading = true;
					showLoadingView();
					pagingableListener.onLoadMoreItems();
				}
			}
		});
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// 旧版本系统要求 setAdapter 之前先 addFooterView，这样 adapter 会被包装，之后才能随时增删 footer
		if (!footerAdded) {
			// Adding a footer before super.setAdapter makes ListView wrap the adapter so footers
			// can be added and removed later; this is skipped when the footer is already present.
			addFooterView(loadingView, null, false);
		}
		super.setAdapter(adapter);
		if (!isLoading) {
			// With no load running, the footer is taken off again at once, leaving only the
			// wrapped adapter.
			removeFooterView(loadingView);
		}
		// Afterwards footerAdded matches the list: the footer is still attached only while a load
		// is in progress.
		footerAdded = isLoading;
	}

	public void setPagingableListener(Pagingable pagingableListener) {
		this.pagingableListener = pagingableListener;
	}

	public void setHasMoreItems(boolean hasMoreItems) {
		this.hasMoreItems = hasMoreItems;
		// Turning paging off also removes the footer; turning it on does not load anything until
		// the next onScroll callback.
		if (!hasMoreItems) {
			hideLoadingView();
		}
	}

	/**
	 * 一页加载结束
	 *
	 * @param hasMoreItems 是否还有下一页
	 * @param newItems 新数据（由调用方自己加到 adapter 里，这里不使用）
	 */
	public void onFinishLoading(boolean hasMoreItems, List<? extends Object> newItems) {
		isLoading = false;
		// Clearing isLoading first lets the next onScroll request another page. The
		// hideLoadingView call after setHasMoreItems covers the case where more items remain,
		// which setHasMoreItems does not hide.
		setHasMoreItems(hasMoreItems);
		hideLoadingView();
	}

	private void showLoadingView() {
		// An adapter must already be set; without one the footer is not added and footerAdded
		// stays false.
		if (!footerAdded && getAdapter() != null) {
			addFooterView(loadingView, null, false);
			footerAdded = true;
		}
	}

	private void hideLoadingView() {
		if (footerAdded) {
			removeFooterView(loadingView);
			footerAdded = false;
		}
	}
}
