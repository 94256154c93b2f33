/*
 * A GridView subclass that only adds a more-items flag, set through setHasMoreItems. Its three
 * constructors pass straight to GridView, so it can be created from code or inflated from XML
 * layouts.
 */
package com.galvovik.gridview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 分页 GridView。目前调用方只用它显示一次性加载的数据，所以只记录是否还有更多数据。
 */
public class PagingGridView extends GridView {

	private boolean hasMoreItems;

	public PagingGridView(Context context) {
		super(context);
	}

	public PagingGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PagingGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setHasMoreItems(boolean hasMoreItems) {
		this.hasMoreItems = hasMoreItems;
	}
}
