/*
 * Generic BaseAdapter over a List owned by the caller. getView gets a recycled or new ViewHolder
 * for mLayoutId and passes it, with the row's item, to the subclass's convert, which fills in the
 * row's views. A null list counts as empty.
 */
package com.minelor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * 通用 Adapter：子类只需实现 convert，把一条数据填到一行里。
 * 数据列表是传进来的那个 List，改动后调用 notifyDataSetChanged 即可。
 */
public abstract class CommonAdapter<T> extends BaseAdapter {
	protected Context mContext;
	protected List<T> mDatas;
	protected final int mLayoutId;

	public CommonAdapter(Context context, List<T> datas, int layoutId) {
		this.mContext = context;
		this.mDatas = datas;
		this.mLayoutId = layoutId;
	}

	@Override
	public int getCount() {
		return mDatas == null ? 0 : mDatas.size();
	}

	@Override
	public T getItem(int position) {
		return mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the id, so an item's id changes when items before it are
		// inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = ViewHolder.get(mContext, convertView, parent, mLayoutId, position);
		// getItem is reached only for positions below getCount, so a null list never gets this
		// far.
		convert(holder, getItem(position));
		return holder.getConvertView();
	}

	/** 把 item 的数据填到 helper 对应的行里 */
	public abstract void convert(ViewHolder helper, T item);
}
