package com.minelor.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lidroid.xutils.view.ViewUtils;
import com.minelor.view.DialogMaker;

/**
 * 所有 Fragment 的基类：加载布局、注入控件后调用 initParams，并提供等待框和提示框。
 */
public abstract class BaseFragment extends Fragment {

	/** 当前显示的对话框 */
	private Dialog dialog;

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

	@Override
	public void onDestroyView() {
		dismissDialog();
		super.onDestroyView();
	}

	/**
	 * 等待框
	 *
	 * @param msg 提示文字，为空时只显示转圈
	 * @param cancelable 能否按返回键取消
	 */
	public void showWaitDialog(String msg, boolean cancelable, Object tag) {
		FragmentActivity activity = getActivity();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		dismissDialog();
		dialog = DialogMaker.showWaitDialog(activity, msg, cancelable, null, tag);
	}

	/**
	 * 提示框，按钮点击回调 callBack
	 *
	 * @param cancelable 能否按返回键取消
	 * @param cancelOnTouchOutside 点击对话框外部能否取消
	 */
	public void showAlertDialog(String title, String msg, String[] buttons, DialogMaker.DialogCallBack callBack,
			boolean cancelable, boolean cancelOnTouchOutside, Object tag) {
		FragmentActivity activity = getActivity();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		dismissDialog();
		dialog = DialogMaker.showCommonAlertDialog(activity, title, msg, buttons, callBack, cancelable,
				cancelOnTouchOutside, tag);
	}

	/** 关闭当前对话框 */
	public void dismissDialog() {
		if (dialog != null) {
			try {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			} catch (IllegalArgumentException e) {
				// 窗口已经不在了，忽略
				e.printStackTrace();
			}
			dialog = null;
		}
	}
}
