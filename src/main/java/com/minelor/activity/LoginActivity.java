/*
 * Checks the phone number and password locally, then posts them to the "login" endpoint, with the
 * password replaced by its MD5 value. On an "ok" result it stores userkey and phone in
 * AppPreferences, sets LocalApplication.userStatusChanged, and finishes with RESULT_OK, which a
 * caller that started it for result can act on. An "error" result shows the server's message. The
 * wait dialog opened at the start of login is dismissed in every callback.
 */
package com.minelor.activity;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.minelor.application.LocalApplication;
import com.minelor.game.R;
import com.minelor.http.HttpConnent;
import com.minelor.util.AppPreferences;
import com.minelor.util.EncryptUtil;
import com.minelor.util.JStringKit;
import com.minelor.view.ToastMaker;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
	@ViewInject(R.id.back)
	LinearLayout back;
	@ViewInject(R.id.title)
	TextView title;
	@ViewInject(R.id.et_phoneNum)
	EditText et_phoneNum;
	@ViewInject(R.id.et_pasword)
	EditText et_password;

	@ViewInject(R.id.tv_forgetPassword)
	TextView tv_forgetPassword;

	@ViewInject(R.id.btn_reginst)
	Button btn_register;

	@Override
	protected int getLayoutId() {
		return R.layout.login;
	}

	@Override
	protected void initParams() {
		title.setText(R.string.login_title);
		back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				LoginActivity.this.finish();
			}
		});
	}

	@OnClick({ R.id.btn_login, R.id.tv_forgetPassword, R.id.btn_reginst,R.id.back })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_login:
			checkParams();
			break;
		case R.id.tv_forgetPassword:
			startActivity(new Intent(this, ForgetPwdActivity.class));
			break;
		case R.id.btn_reginst:
			startActivity(new Intent(this, RegActivity.class));
			break;
		case R.id.back:
			finish();
		default:
			break;
		}
	}

	// 判断参数是否合规
	private void checkParams() {
		// The checks run in order and stop at the first failure, so only one toast appears; a
		// blank phone, for example, never reaches the format check.
		if (JStringKit.isBlank(et_phoneNum.getText().toString())) {
			ToastMaker.showLongToast(R.string.username_hint);
		} else if (!JStringKit.isPhoneNumber(et_phoneNum.getText().toString())) {
			ToastMaker.showLongToast(R.string.please_input_right_phone_number);
		} else if (JStringKit.isBlank(et_password.getText().toString())) {
			ToastMaker.showLongToast(R.string.password_hint);
		} else if (!JStringKit.isPassword(et_password.getText().toString())) {
			ToastMaker.showShortToast(R.string.please_input_right_formate_password);
		} else {
			login();
		}
	}

	// 登录
	private void login() {
		// The wait dialog is shown before the request and closed by whichever callback runs.
		showWaitDialog("正在登录...", false, null);
		List<String> params = new ArrayList<>();
		params.add(et_phoneNum.getText().toString());
		// Only the MD5 value of the password goes into params, in the second slot after the phone
		// number.
		params.add(EncryptUtil.getMd5Value(et_password.getText().toString()));
		HttpConnent.post("login", params, false, new HttpConnent.HttpCallBack() {

			@Override
			public void onSuccess(String result) {
				dismissDialog();
				try {
					JSONObject json = new JSONObject(result);
					// A reply without a "result" key gets the same params_error toast as a reply
					// that cannot be parsed.
					if (json.has("result")) {
						switch (json.getString("result")) {
						case "ok":
							// GiftsActivity reads these two keys for its requests and to decide
							// whether a claim needs a login first.
							AppPreferences.instance().putString("userkey", json.getString("userkey"));
							AppPreferences.instance().putString("phone", et_phoneNum.getText().toString());
							LocalApplication.userStatusChanged = true;
							// RESULT_OK lets a caller such as GiftsActivity reload its data in
							// onActivityResult.
							setResult(RESULT_OK);
							finish();
							break;
						case "error":
							ToastMaker.showLongToast(json.getString("msg"));
							break;
						// A "login" result shows nothing, and the screen stays open.
						case "login":
							break;
						}
					} else {
						ToastMaker.showLongToast(R.string.params_error);
					}
				} catch (JSONException e) {
					ToastMaker.showLongToast(R.string.params_error);
				}
			}

			@Override
			public void onError(String msg) {
				ToastMaker.showLongToast(msg);
				dismissDialog();
			}

			@Override
			public void onLogin() {
				dismissDialog();
			}

			// A network failure closes the dialog without a message.
			@Override
			public void onFailure(HttpException error) {
				dismissDialog();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
