/*
 * Builds and shows dialogs entirely in code. showCommonAlertDialog, showItemSelectDialog and
 * showWaitDialog all finish through the private show helpers, which attach a cancel listener that
 * forwards to DialogCallBack.onCancelDialog and then show the dialog. Clicks go through
 * dispatchClick, which skips a null callback and catches the JSONException the callback interface
 * allows. showCodeDialog reports through CallBack.isRight and has no cancel hook. Each public
 * method returns the dialog already showing, so callers can dismiss it later.
 */
package com.minelor.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Random;

import org.json.JSONException;

/**
 * 对话框工具类。所有对话框都用代码构建，不依赖布局文件。
 */
public class DialogMaker {

	/**
	 * Callbacks for alert, list and wait dialogs; onButtonClicked may throw JSONException, so
	 * handlers can parse JSON without their own try block.
	 */
	public interface DialogCallBack {
		/** position 为按钮（或列表项）的下标 */
		void onButtonClicked(Dialog dialog, int position, Object tag) throws JSONException;

		void onCancelDialog(Dialog dialog, Object tag);
	}

	/**
	 * Result of the code dialog: true when the typed digits equal the code shown.
	 */
	public interface CallBack {
		void isRight(boolean right);
	}

	/**
	 * 普通提示框。msg 按 HTML 显示；按钮按数组顺序排成一行（文字照传入的显示），
	 * 点击后回调 onButtonClicked(dialog, 下标, tag)。
	 */
	public static Dialog showCommonAlertDialog(Context context, String title, String msg, String[] buttons,
			final DialogCallBack callBack, boolean cancelable, boolean cancelOnTouchOutside, final Object tag) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (title != null && title.trim().length() > 0) {
			builder.setTitle(title);
		}
		// A null msg becomes empty text instead of being passed to Html.fromHtml.
		builder.setMessage(Html.fromHtml(msg == null ? "" : msg));
		LinearLayout row = new LinearLayout(context);
		// The empty row is the dialog's custom view; buttons are added to it after show and still
		// appear inside the dialog.
		builder.setView(row);
		// The click handlers need the created dialog, so it is shown before the button loop.
		final Dialog dialog = show(builder, callBack, cancelable, cancelOnTouchOutside, tag);
		for (int i = 0; buttons != null && i < buttons.length; i++) {
			final int position = i;
			Button button = new Button(context);
			button.setText(buttons[i]);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Dismissing is not cancelling, so onCancelDialog does not fire; the callback
					// receives a dialog that is already closed.
					dialog.dismiss();
					dispatchClick(callBack, dialog, position, tag);
				}
			});
			// Width 0 with weight 1 gives every button an equal share: two buttons each take half
			// the row.
			row.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		}
		return dialog;
	}

	/**
	 * 列表选择框，点中第 i 项回调 onButtonClicked(dialog, i, tag)。
	 */
	public static Dialog showItemSelectDialog(Context context, String title, String[] items,
			final DialogCallBack callBack, boolean cancelable, boolean cancelOnTouchOutside, final Object tag) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (title != null && title.trim().length() > 0) {
			builder.setTitle(title);
		}
		// A null items array shows an empty list rather than failing.
		builder.setItems(items == null ? new String[0] : items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the index into items; the DialogInterface is cast back to the Dialog
				// the builder created.
				dispatchClick(callBack, (Dialog) dialog, which, tag);
			}
		});
		return show(builder, callBack, cancelable, cancelOnTouchOutside, tag);
	}

	/**
	 * 等待框（转圈），msg 不为空时显示文字。
	 */
	public static Dialog showWaitDialog(Context context, String msg, boolean cancelable,
			final DialogCallBack callBack, final Object tag) {
		final ProgressDialog dialog = new ProgressDialog(context);
		dialog.setIndeterminate(true);
		if (!TextUtils.isEmpty(msg)) {
			dialog.setMessage(msg);
		}
		dialog.setCancelable(cancelable);
		// The wait dialog never closes on an outside touch; only the back key can cancel it, and
		// only when cancelable.
		dialog.setCanceledOnTouchOutside(false);
		return show(dialog, callBack, tag);
	}

	/**
	 * 验证码对话框：显示随机 4 位数字，输入一致（忽略首尾空格）时 isRight(true)。
	 */
	public static Dialog showCodeDialog(Context context, final CallBack callBack) {
		// Four digits from 0-9, so leading zeros occur: "0427" must be typed with its zero.
		final String code = randomCode(4);
		float density = context.getResources().getDisplayMetrics().density;
		// 16dp converted to pixels, for example 32 at density 2; the code text gets half of that
		// as bottom padding.
		int padding = (int) (16 * density);

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(padding, padding, padding, 0);

		TextView tvCode = new TextView(context);
		tvCode.setText(code);
		tvCode.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
		tvCode.setGravity(Gravity.CENTER);
		tvCode.setPadding(0, 0, 0, padding / 2);
		layout.addView(tvCode, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		final EditText etCode = new EditText(context);
		etCode.setSingleLine(true);
		etCode.setInputType(InputType.TYPE_CLASS_NUMBER);
		etCode.setHint("请输入上面的数字");
		layout.addView(etCode, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		AlertDialog dialog = new AlertDialog.Builder(context).setTitle("请输入验证码").setView(layout)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (callBack != null) {
							// Compared as strings after trim, so typing "427" for the code "0427"
							// reports false.
							callBack.isRight(etCode.getText().toString().trim().equals(code));
						}
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel only closes the dialog; isRight is not called.
						dialog.dismiss();
					}
				}).create();
		dialog.show();
		return dialog;
	}

	private static String randomCode(int length) {
		Random random = new Random();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			sb.append(random.nextInt(10));
		}
		return sb.toString();
	}

	private static Dialog show(AlertDialog.Builder builder, DialogCallBack callBack, boolean cancelable,
			boolean cancelOnTouchOutside, Object tag) {
		builder.setCancelable(cancelable);
		AlertDialog dialog = builder.create();
		// Touch-outside cancel applies only when the dialog is cancelable at all: cancelable false
		// with cancelOnTouchOutside true gives false.
		dialog.setCanceledOnTouchOutside(cancelable && cancelOnTouchOutside);
		return show(dialog, callBack, tag);
	}

	private static Dialog show(final Dialog dialog, final DialogCallBack callBack, final Object tag) {
		// Fires for the back key or an outside touch, not for dismiss calls.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				if (callBack != null) {
					// Passes the outer Dialog rather than d, so callbacks see the same object that
					// the show methods returned.
					callBack.onCancelDialog(dialog, tag);
				}
			}
		});
		dialog.show();
		return dialog;
	}

	/**
	 * A null callback is allowed; a JSONException from the handler is printed and does not
	 * propagate into the click listener.
	 */
	private static void dispatchClick(DialogCallBack callBack, Dialog dialog, int position, Object tag) {
		if (callBack == null) {
			return;
		}
		try {
			callBack.onButtonClicked(dialog, position, tag);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
