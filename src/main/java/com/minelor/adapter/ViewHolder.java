/*
 * Row holder for CommonAdapter. get either reuses the holder stored as the tag of a recycled row,
 * or inflates a new row and tags it with a new holder. getView caches findViewById results by id
 * in a SparseArray. Each setter uses that cache to update one view and returns this, so calls can
 * be chained.
 */
package com.minelor.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 通用的行 ViewHolder，保存在行布局的 tag 里，控件查找结果会缓存起来。
 */
public class ViewHolder {
	private final SparseArray<View> views;
	private final View convertView;

	private ViewHolder(Context context, ViewGroup parent, int layoutId) {
		this.views = new SparseArray<View>();
		this.convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
		// The tag is how get recognises rows that this class created.
		this.convertView.setTag(this);
	}

	/**
	 * 取得 ViewHolder：convertView 为空（或不是本类创建的）时新建，否则复用
	 */
	public static ViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId, int position) {
		// A row carrying any other tag is not reused, so a fresh row is inflated instead.
		if (convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
			return new ViewHolder(context, parent, layoutId);
		}
		return (ViewHolder) convertView.getTag();
	}

	public View getConvertView() {
		return convertView;
	}

	/** 通过控件 id 取得控件，找过一次后缓存 */
	@SuppressWarnings("unchecked")
	public <T extends View> T getView(int viewId) {
		View view = views.get(viewId);
		if (view == null) {
			// Searches the whole row once per id; later calls for the same id read the cache.
			view = convertView.findViewById(viewId);
			views.put(viewId, view);
		}
		// Unchecked cast: asking for the wrong view type fails with ClassCastException where the
		// result is assigned, for example setText on an ImageView id.
		return (T) view;
	}

	public ViewHolder setText(int viewId, String text) {
		TextView view = getView(viewId);
		view.setText(text);
		return this;
	}

	public ViewHolder setText(int viewId, int resId) {
		TextView view = getView(viewId);
		view.setText(resId);
		return this;
	}

	public ViewHolder setTextColor(int viewId, int color) {
		TextView view = getView(viewId);
		view.setTextColor(color);
		return this;
	}

	/** 设置背景资源 */
	public ViewHolder setBackground(int viewId, int drawableRes) {
		View view = getView(viewId);
		view.setBackgroundResource(drawableRes);
		return this;
	}

	public ViewHolder setImageResource(int viewId, int drawableId) {
		ImageView view = getView(viewId);
		view.setImageResource(drawableId);
		return this;
	}

	/** 网络图片，用 ImageLoader 加载 */
	public ViewHolder setImageByUrl(int viewId, String url) {
		ImageView view = getView(viewId);
		// ImageLoader.getInstance() must have been set up with init before this runs.
		ImageLoader.getInstance().displayImage(url, view);
		return this;
	}

	public ViewHolder setProgress(int viewId, int progress) {
		ProgressBar view = getView(viewId);
		view.setProgress(progress);
		return this;
	}

	public ViewHolder setVisibility(int viewId, int visibility) {
		View view = getView(viewId);
		view.setVisibility(visibility);
		return this;
	}
}
