/*
 * GridView that measures its full content height instead of scrolling, so it can sit inside a
 * ScrollView; it extends PagingGridView and keeps that class's more-items flag.
 */
package com.minelor.view;

import android.content.Context;
import android.util.AttributeSet;

import com.galvovik.gridview.PagingGridView;

/**
 * 显示全部行高度的 GridView，用在 ScrollView 等滚动页面里。
 */
public class GrapeGridview extends PagingGridView {

	public GrapeGridview(Context context) {
		super(context);
	}

	public GrapeGridview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GrapeGridview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 高度不受限制，测量出全部内容的高度
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		// Integer.MAX_VALUE >> 2 is the largest size that fits beside the two mode bits of a
		// MeasureSpec; AT_MOST with that size makes GridView measure every row, and the parent's
		// height spec is ignored.
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
