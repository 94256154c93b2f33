/*
 * ListView that measures its full content height so it can sit inside a ScrollView, while keeping
 * PagingListView's scroll-triggered paging and loading footer.
 */
package com.minelor.view;

import android.content.Context;
import android.util.AttributeSet;

import com.galvovik.listview.PagingListView;

/**
 * 显示全部行高度的 ListView，用在 ScrollView 等滚动页面里。
 */
public class GrapeListview extends PagingListView {

	public GrapeListview(Context context) {
		super(context);
	}

	public GrapeListview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GrapeListview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 高度不受限制，测量出全部内容的高度
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		// Integer.MAX_VALUE >> 2 is the largest size that fits beside the two mode bits of a
		// MeasureSpec; AT_MOST with that size makes ListView measure every row, and the parent's
		// height spec is ignored.
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
