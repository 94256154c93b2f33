/*
 * Base for the app's fragments. onCreateView inflates the layout without attaching it, injects
 * annotated views into this fragment with xUtils, and calls initParams before returning the view.
 * The dialog helpers forward to the host activity, which must be a BaseActivity, so the fragment
 * and the activity share the single tracked dialog.
 */
package com.minelor.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lidroid.xutils.view.ViewUtils;
import com.minelor.activity.BaseActivity;
import com.minelor.view.DialogMaker;

/**
 * 所有 Fragment 的基类：加载布局、注入控件后调用 initParams；等待框和提示框由所在的 BaseActivity 显示。
 */
public abstract class BaseFragment extends Fragment {

	/** 布局 id */
	protected abstract int getLayoutId();

	/** 控件注入之后调用，做初始化 */
	protected abstract void initParams();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(getLayoutId(), container, false);
		ViewUtils.inject(this, view);
		initParams();
		return view;
	}

	/** 等待框，见 BaseActivity.showWaitDialog */
	public void showWaitDialog(String msg, boolean cancelable, Object tag) {
		// When the fragment is detached, getActivity is null and the call does nothing; a host
		// that is not a BaseActivity throws ClassCastException.
		if (getActivity() != null) {
			((BaseActivity) getActivity()).showWaitDialog(msg, cancelable, tag);
		}
	}

	/** 提示框，按钮点击回调 callBack */
	public void showAlertDialog(String title, String msg, String[] buttons, DialogMaker.DialogCallBack callBack,
			boolean cancelable, boolean cancelOnTouchOutside, Object tag) {
		if (getActivity() != null) {
			((BaseActivity) getActivity()).showAlertDialog(title, msg, buttons, callBack, cancelable, cancelOnTouchOutside, tag);
		}
	}

	/** 关闭当前对话框 */
	public void dismissDialog() {
		// Closes whatever dialog the activity tracks, including one the activity showed itself.
		if (getActivity() != null) {
			((BaseActivity) getActivity()).dismissDialog();
		}
	}
}
