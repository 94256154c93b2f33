/*
 * Runs the registration screen. It checks the phone number, SMS code, password and repeated
 * password, then posts one encoded "info" field and an optional avatar file to the register
 * endpoint. Requesting a code sends the phone number to "getcode". On success it starts a
 * 60-second countdown, driven by the handler and runnable that init creates, and initParams must
 * have run before then. An avatar from the camera (request 2) or the gallery (request 1) goes
 * through CropActivity (request 3), whose returned path is kept in icon_url, shown in the preview
 * and uploaded later by register.
 */
package com.minelor.activity;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.minelor.application.LocalApplication;
import com.minelor.game.R;
import com.minelor.http.HttpConnent;
import com.minelor.util.BitmapUtil;
import com.minelor.util.Const;
import com.minelor.util.EncryptUtil;
import com.minelor.util.JStringKit;
import com.minelor.util.L;
import com.minelor.util.NetWorkUtil;
import com.minelor.util.TextUtil;
import com.minelor.view.ToastMaker;
import com.umeng.analytics.MobclickAgent;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** 注册界面 */

public class RegActivity extends BaseActivity {

	@ViewInject(R.id.title)
	TextView title;
	@ViewInject(R.id.et_phoneNum)
	EditText et_phoneNum;// 手机号码
	@ViewInject(R.id.tv_getCode)
	TextView tv_getCode;// 获取验证码
	@ViewInject(R.id.et_code)
	EditText et_code;// 验证码
	@ViewInject(R.id.et_pasword)
	EditText et_password;// 输入密码
	@ViewInject(R.id.et_password2)
	EditText et_password2;// 重复输入密码
	@ViewInject(R.id.btn_reginst)
	Button btn_register;// 注册
	@ViewInject(R.id.icon)
	CircleImageView icon;
	@ViewInject(R.id.back)
	LinearLayout back;
	/**
	 * Set only by a successful crop result; register attaches a file only when this differs from
	 * its initial value.
	 */
	private String icon_url = "";

	Handler handler;
	Runnable runnable;
	/**
	 * Seconds left in the code-request countdown; getCode's success sets it to 60 and the runnable
	 * counts it down to 0.
	 */
	int count;

	@Override
	protected int getLayoutId() {
		return R.layout.reg;
	}

	@Override
	protected void initParams() {
		title.setText(R.string.register);
		init();
	}

	@OnClick({ R.id.icon, R.id.btn_reginst, R.id.tv_getCode, R.id.back })
	public void OnClick(View view) {

		switch (view.getId()) {
		case R.id.icon:
			// The index the user picks arrives in onButtonClicked: 0 opens the camera, 1 the
			// gallery, 2 just closes the dialog.
			showItemSelectDialog(new String[] { "", "", "" }, true, false, 1);
			break;
		case R.id.tv_getCode:// 获取验证码
			if (JStringKit.isBlank(et_phoneNum.getText().toString())) {
				ToastMaker.showLongToast(R.string.username_hint);
			} else {
				if (JStringKit.isPhoneNumber(et_phoneNum.getText().toString())) {
					// Disabled before the request so repeated taps cannot send another; every
					// getCode callback except success re-enables it, while success leaves that to
					// the countdown.
					tv_getCode.setEnabled(false);
					tv_getCode.setTextColor(getResources().getColor(
							R.color.text_grey));
					getCode();
				} else {
					ToastMaker.showLongToast(R.string.please_input_right_phone_number);
				}
			}
			break;
		case R.id.btn_reginst:// 注册
			checkParameter();
			break;
		case R.id.back:
			finish();
			break;
		}
	}

	@Override
	public void onButtonClicked(Dialog dialog, int position, Object tag) {
		switch (position) {
		case 0:
			// The camera writes its photo to a fixed file on external storage, so nothing is
			// started unless that storage is mounted.
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				Intent cameraIntent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				String portraitDir = Environment
						.getExternalStorageDirectory() + "/giftgame/portrait/";
				File dir = new File(portraitDir);
				if (!dir.exists()) {
					// Creates the portrait folder so the output file has a directory to be written
					// into.
					dir.mkdirs();
				}
				// 把文件地址转换成Uri格式
				String capturePath = portraitDir + "temp.jpg";
				Uri uri = Uri.fromFile(new File(capturePath));
				// 设置系统相机拍摄照片完成后图片文件的存放地址
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
				cameraIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
				// With EXTRA_OUTPUT set, onActivityResult rebuilds this same fixed path for
				// request 2 instead of reading the returned Intent.
				startActivityForResult(cameraIntent, 2);
				dismissDialog();
			} else {
				ToastMaker.showShortToast("请确认已经插入SD卡");
			}
			break;
		case 1:
			Intent intent = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(intent, 1);
			dismissDialog();
			break;
		case 2:
			dismissDialog();
			break;
		}
	}

	/***
	 * 注册参数校验
	 *
	 */
	private void checkParameter() {
		// Fields are checked in a fixed order: phone, code, password, repeat. The first failure
		// shows its toast and stops, and register runs only when all pass. Example: "abc123" and
		// "abc124" both pass isPassword, but they differ, so the mismatch toast appears.
		if (JStringKit.isBlank(et_phoneNum.getText().toString())) {
			ToastMaker.showLongToast(R.string.username_hint);
		} else {
			if (JStringKit.isPhoneNumber(et_phoneNum.getText().toString())) {
				if (JStringKit.isBlank(et_code.getText().toString())) {
					ToastMaker.showLongToast(R.string.code_hint);
				} else {
					if (JStringKit.isBlank(et_password.getText().toString())) {
						ToastMaker.showLongToast(R.string.reg_password_hint);
					} else {
						if (JStringKit.isPassword(et_password.getText().toString())) {
							if (JStringKit.isBlank(et_password2.getText()
									.toString())) {
								ToastMaker
										.showLongToast(R.string.reg_repeat_password_hint);
							} else if (!JStringKit.isPassword(et_password2
									.getText().toString())) {
								ToastMaker
										.showLongToast(R.string.please_input_right_formate_password);
							} else {
								if (et_password.getText().toString()
										.equals(et_password2.getText().toString())) {
									register();
								} else {
									ToastMaker
											.showLongToast(R.string.two_times_the_password_is_not_same);
								}
							}
						} else {
							ToastMaker
									.showLongToast(R.string.please_input_right_formate_password);
						}
					}
				}
			} else {
				ToastMaker.showLongToast(R.string.please_input_right_phone_number);
			}
		}
	}

	private void init() {
		// Must exist before getCode's success callback posts the runnable.
		handler = new Handler();
		runnable = new Runnable() {

			@Override
			public void run() {
				// Trace: success posts at delay 0, so the first run turns 60 into 59 and shows
				// "59". The sixtieth run shows "0". About a second later the next run finds zero,
				// restores the label and colour and re-enables the button without reposting.
				if (count != 0) {
					count--;
					tv_getCode.setText("" + count + "");
					handler.postDelayed(this, 1000);
				} else {
					tv_getCode.setText(R.string.code_re);
					tv_getCode.setTextColor(getResources().getColor(
							R.color.text_blue));
					tv_getCode.setEnabled(true);
					handler.removeCallbacks(this);
				}
			}
		};

	}

	/***
	 * 获取验证码
	 */
	private void getCode() {
		// Arguments go to HttpConnent.get in this order: first "0", then the phone number.
		List<String> info = new ArrayList<String>();
		info.add(0 + "");
		info.add(et_phoneNum.getText().toString());
		HttpConnent.get("getcode", info, true, new HttpConnent.HttpCallBack() {

			@Override
			public void onSuccess(String msg) {
				// The countdown starts only here, so a failed request leaves the button usable at
				// once.
				count = 60;
				handler.postDelayed(runnable, 0);
				ToastMaker.showShortToast(msg);
			}

			@Override
			public void onError(String msg) {
				tv_getCode.setTextColor(getResources().getColor(
						R.color.text_blue));
				tv_getCode.setEnabled(true);
				ToastMaker.showLongToast(msg);
			}

			@Override
			public void onLogin() {
				// The login callback re-enables the button and opens LoginActivity.
				tv_getCode.setTextColor(getResources().getColor(
						R.color.text_blue));
				tv_getCode.setEnabled(true);
				startActivity(new Intent(RegActivity.this, LoginActivity.class));
			}

			@Override
			public void onFailure(HttpException e) {
				// A transport failure only re-enables the button, with no toast.
				tv_getCode.setTextColor(getResources().getColor(
						R.color.text_blue));
				tv_getCode.setEnabled(true);
			}
		});
	}

	/***
	 * 注册方法
	 */
	private void register() {
		// Both the success and failure callbacks close this wait dialog.
		showWaitDialog("", false, null);
		RequestParams params = new RequestParams();
		// Fields are positional, joined by "|": phone, MD5 of the password, SMS code, device id,
		// MAC address, CHANNEL meta-data, package name, digest of the first signature. Reordering
		// or adding one changes what the endpoint receives.
		StringBuilder sb = new StringBuilder();
		sb.append(et_phoneNum.getText().toString());
		sb.append("|");
		sb.append(EncryptUtil.getMd5Value(et_password.getText().toString()));
		sb.append("|");
		sb.append(et_code.getText().toString());
		sb.append("|");
		sb.append(LocalApplication.getInstance().telephonyManager.getDeviceId());
		sb.append("|");
		sb.append(NetWorkUtil.getMacAddress());
		sb.append("|");
		sb.append(LocalApplication.getInstance().appInfo.metaData
				.getString("CHANNEL"));
		sb.append("|");
		sb.append(getPackageName());
		sb.append("|");
		sb.append(TextUtil
				.getMessageDigest(LocalApplication.getInstance().packageInfo.signatures[0]
						.toByteArray()));

		// The whole joined string goes through EncryptUtil.yihuojiami before being sent; the
		// password appears in it only as its MD5.
		params.addBodyParameter("info",
				EncryptUtil.yihuojiami(sb.toString(), ""));
		if (!"".equals(icon_url)) {
			File iconFile = new File(icon_url);
			params.addBodyParameter("icon", iconFile);
		}
		L.d(Const.url_base + "register");
		LocalApplication.getInstance().httpUtils
				.send(HttpRequest.HttpMethod.POST, Const.url_base + "register", params,
						new RequestCallBack<String>() {

							@Override
							public void onStart() {
							}

							@Override
							public void onLoading(long total, long current,
									boolean isUploading) {
							}

							@Override
							public void onSuccess(ResponseInfo<String> response) {
								// Dismissed first so every parse outcome below closes the wait
								// dialog.
								dismissDialog();
								try {
									JSONObject json = new JSONObject(
											response.result);
									// Only the result field is inspected. "error" shows the
									// server's msg, and one further value closes the screen.
									// "login", a missing field or unparseable JSON each show a
									// toast and leave the form open.
									if (json.has("result")) {
										if (json.getString("result").equals(
												"login")) {
											ToastMaker
													.showShortToast("");
										} else if (json.getString("result")
												.equals("error")) {
											ToastMaker
													.showShortToast(json.getString("msg"));
										} else if (json.getString("result")
												.equals("")) {
											finish();
										}
									} else {
										ToastMaker
												.showShortToast("");
									}
								} catch (JSONException e) {
									ToastMaker
											.showShortToast("");
								}
							}

							@Override
							public void onFailure(HttpException error,
									String msg) {
								// A network failure keeps the entered data so the user can retry.
								dismissDialog();
								ToastMaker
										.showShortToast(getString(R.string.net_error));
							}
						});
	}

	/*************************裁剪图片 ****************************************/

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1 && resultCode == RESULT_OK && null != data) {
			Uri selectedImage = data.getData();
			String selectImagePath = selectedImage.getPath();
			String[] filePathColumn = { MediaStore.Images.Media.DATA };
			Cursor cursor = null;
			try {
				cursor = getContentResolver().query(selectedImage,
						filePathColumn, null, null, null);
				cursor.moveToFirst();
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				selectImagePath = cursor.getString(columnIndex);
				cursor.close();
			} catch (Exception e) {
				if (cursor != null) {
					cursor.close();
				}
				// Only a file: URI is itself the picture's path.
				if (!"file".equals(selectedImage.getScheme())) {
					ToastMaker.showShortToast("无法读取这张图片");
					return;
				}
			}
			// Both picture sources end in CropActivity with ACTION_ONLY_CROP under request 3.
			Intent intent = new Intent(RegActivity.this, CropActivity.class);
			intent.putExtra("icon", selectImagePath);
			intent.putExtra("action", CropActivity.ACTION_ONLY_CROP);
			startActivityForResult(intent, 3);
		} else if (requestCode == 2 && resultCode == RESULT_OK) {
			Intent intent = new Intent(RegActivity.this, CropActivity.class);
			intent.putExtra("action", CropActivity.ACTION_ONLY_CROP);
			intent.putExtra("icon", Environment.getExternalStorageDirectory()
					+ "/giftgame/portrait/temp.jpg");
			startActivityForResult(intent, 3);
		} else if (requestCode == 3 && resultCode == RESULT_OK) {
			// The cropped file's path is kept for register and shown in the preview.
			icon_url = data.getExtras().getString("path");
			icon.setImageBitmap(BitmapUtil.getBitmapFromSD(icon_url));
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// The analytics onResume and onPause calls are paired across the two lifecycle methods.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes any pending countdown tick so the runnable does not touch views after the screen
		// is destroyed.
		handler.removeCallbacks(runnable);
	}
}
