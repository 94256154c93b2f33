/*
 * Base for the app's activities. onCreate sets the layout from getLayoutId, injects annotated
 * views with xUtils and then calls initParams, so subclasses can use injected fields there. Each
 * dialog helper closes the tracked dialog first and stores the new one in the dialog field, so
 * only one is tracked and dismissDialog or onDestroy closes it. The activity is itself a
 * DialogCallBack whose onButtonClicked and onCancelDialog do nothing until a subclass overrides
 * them.
 */
package com.minelor.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.lidroid.xutils.view.ViewUtils;
import com.minelor.view.DialogMaker;

/**
 * 所有 Activity 的基类：设置布局、注入控件，并提供等待框、提示框、选择框。
 * 不带回调参数的对话框，点击结果都交给本类的 onButtonClicked。
 */
public abstract class BaseActivity extends FragmentActivity implements DialogMaker.DialogCallBack {

	/** 当前显示的对话框，dismissDialog 关闭的就是它 */
	private Dialog dialog;

	/** 布局 id */
	protected abstract int getLayoutId();

	/** 控件注入之后调用，做初始化 */
	protected abstract void initParams();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());
		ViewUtils.inject(this);
		initParams();
	}

	@Override
	protected void onDestroy() {
		// Closes the tracked dialog before the activity is torn down.
		dismissDialog();
		super.onDestroy();
	}

	/**
	 * 等待框
	 *
	 * @param msg 提示文字，为空时只显示转圈
	 * @param cancelable 能否按返回键取消
	 */
	public void showWaitDialog(String msg, boolean cancelable, Object tag) {
		// A finishing activity shows nothing and keeps the current dialog.
		if (isFinishing()) {
			return;
		}
		dismissDialog();
		// Passing this as the callback routes back-key cancels to onCancelDialog.
		dialog = DialogMaker.showWaitDialog(this, msg, cancelable, this, tag);
	}

	/**
	 * 提示框，按钮点击回调本 Activity 的 onButtonClicked
	 *
	 * @param cancelable 能否按返回键取消
	 * @param cancelOnTouchOutside 点击对话框外部能否取消
	 */
	public void showAlertDialog(String title, String msg, String[] buttons, boolean cancelable,
			boolean cancelOnTouchOutside, Object tag) {
		showAlertDialog(title, msg, buttons, this, cancelable, cancelOnTouchOutside, tag);
	}

	/**
	 * 提示框，按钮点击回调 callBack
	 */
	public void showAlertDialog(String title, String msg, String[] buttons, DialogMaker.DialogCallBack callBack,
			boolean cancelable, boolean cancelOnTouchOutside, Object tag) {
		if (isFinishing()) {
			return;
		}
		dismissDialog();
		// The dialog is tracked here even when its clicks go to another callback, so dismissDialog
		// still closes it.
		dialog = DialogMaker.showCommonAlertDialog(this, title, msg, buttons, callBack, cancelable,
				cancelOnTouchOutside, tag);
	}

	/**
	 * 列表选择框，选中第 i 项回调 onButtonClicked(dialog, i, tag)
	 */
	public void showItemSelectDialog(String[] items, boolean cancelable, boolean cancelOnTouchOutside, Object tag) {
		if (isFinishing()) {
			return;
		}
		dismissDialog();
		dialog = DialogMaker.showItemSelectDialog(this, null, items, this, cancelable, cancelOnTouchOutside, tag);
	}

	/** 关闭当前对话框 */
	public void dismissDialog() {
		if (dialog != null) {
			try {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			} catch (IllegalArgumentException e) {
				// 窗口已经不在了（Activity 已销毁），忽略
				e.printStackTrace();
			}
			// Cleared even when dismiss threw, so the same dialog is not dismissed again later.
			dialog = null;
		}
	}

	@Override
	public void onButtonClicked(Dialog dialog, int position, Object tag) {
	}

	@Override
	public void onCancelDialog(Dialog dialog, Object tag) {
	}
}
