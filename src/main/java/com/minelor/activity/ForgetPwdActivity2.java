/*
 * Runs the second step of password recovery: it receives the phone number and verified code from
 * ForgetPwdActivity and lets the user set a new password. Next step requires both password fields
 * to be non-blank, to pass JStringKit.isPassword and to be equal before change is called. change
 * posts the phone, an MD5 hash of the password and the code to retrieve. On success it shows the
 * server's message and closes the screen.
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
import com.minelor.game.R;
import com.minelor.http.HttpConnent;
import com.minelor.util.EncryptUtil;
import com.minelor.util.JStringKit;
import com.minelor.view.ToastMaker;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 重置密码
 */
public class ForgetPwdActivity2 extends BaseActivity {
    @ViewInject(R.id.title)
    TextView title;

    @ViewInject(R.id.back)
    LinearLayout back;

    @ViewInject(R.id.btn_nextStep)
    Button btnNextStep;

    @ViewInject(R.id.et_pasword)
    EditText etPassword;

    @ViewInject(R.id.et_password2)
    EditText etPasswordConfirm;
    private String phone;
    private String code;

    @Override
    protected int getLayoutId() {
        return R.layout.forget_pw2;
    }

    @Override
    protected void initParams() {
        Intent intent = getIntent();
        // The keys phone and code must match the extras put by ForgetPwdActivity.checkCode.
        phone = intent.getExtras().getString("phone");
        code = intent.getExtras().getString("code");

        title.setText(R.string.find_password);
    }

    @OnClick({R.id.btn_nextStep, R.id.back})
    public void OnClick(View v) {
        switch (v.getId()) {
            case R.id.btn_nextStep:
                if (JStringKit.isBlank(etPassword.getText().toString())) {
                    ToastMaker.showLongToast(R.string.reg_password_hint);
                } else if (!JStringKit.isPassword(etPassword.getText().toString())) {
                    ToastMaker.showLongToast(R.string.please_input_right_formate_password);
                } else if (JStringKit.isBlank(etPasswordConfirm.getText().toString())) {
                    ToastMaker.showLongToast(R.string.reg_repeat_password_hint);
                } else if (!JStringKit.isPassword(etPasswordConfirm.getText().toString())) {
                    ToastMaker.showLongToast(R.string.please_input_right_formate_password);
                } else if (etPassword.getText().toString().equals(etPasswordConfirm.getText().toString())) {
                    change();
                } else {
                    ToastMaker.showLongToast(R.string.two_times_the_password_is_not_same);
                }
                break;
            case R.id.back:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * 提交
     */
    private void change() {
        // Each of the four callbacks dismisses this dialog.
        showWaitDialog(null, false, null);
        List<String> params = new ArrayList<String>();
        params.add(phone);
        // Only the MD5 hash of the first field is sent; the confirmation field serves only the
        // equality check in OnClick.
        params.add(EncryptUtil.getMd5Value(etPassword.getText().toString()));
        // The code checked in step one is sent again with the new password, after the phone and
        // hash, in that order.
        params.add(code);
        HttpConnent.post("retrieve", params, true, new HttpConnent.HttpCallBack() {
            @Override
            public void onSuccess(String result) {
                dismissDialog();
                ToastMaker.showLongToast(result);
                // Step one already finished itself, so closing here returns to whatever screen
                // opened the recovery flow.
                finish();
            }

            @Override
            public void onError(String msg) {
                dismissDialog();
                ToastMaker.showLongToast(msg);
            }

            @Override
            public void onLogin() {
                dismissDialog();
                // Opens login without finishing, so this screen stays on the back stack.
                startActivity(new Intent(ForgetPwdActivity2.this, LoginActivity.class));
            }

            @Override
            public void onFailure(HttpException e) {
                dismissDialog();
                ToastMaker.showLongToast(R.string.net_error);
            }
        });
    }

    public void onResume() {
        super.onResume();
        // Analytics session tracking; each onResume call is paired with the MobclickAgent.onPause
        // call in onPause.
        MobclickAgent.onResume(this);
    }

    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
