/*
 * Lets the signed-in user change their password. The edit button first goes through
 * checkParameter, which shows a toast for the first rule that fails and otherwise calls edit. edit
 * posts phone, userkey and the MD5 hashes of the old and new passwords to "account/editpassword".
 * The button stays disabled until a callback answers, and success closes the screen.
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
import com.minelor.util.AppPreferences;
import com.minelor.util.EncryptUtil;
import com.minelor.util.JStringKit;
import com.minelor.view.ToastMaker;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * @function 修改密码页
 */
public class PasswordChangeActivity extends BaseActivity {
    @ViewInject(R.id.title)
    TextView title;
    @ViewInject(R.id.edit)
    Button edit;
    @ViewInject(R.id.old_password)
    EditText old_password;
    @ViewInject(R.id.new_password)
    EditText new_password;
    @ViewInject(R.id.repeat_password)
    EditText repeat_password;
    @ViewInject(R.id.back)
    LinearLayout back;

    @Override
    protected int getLayoutId() {
        return R.layout.change_password;
    }

    @Override
    protected void initParams() {
        title.setText(R.string.password_change);
    }

    /**
     * The edit button validates and submits; back just closes the screen.
     */
    @OnClick({R.id.back, R.id.edit})
    public void OnClick(View v) {
        switch (v.getId()) {
            case R.id.edit:
                checkParameter();
                break;
            case R.id.back:
                finish();
                break;
        }
    }

    /**
     * Checks in a fixed order and stops at the first failure: old password present and at least 6
     * characters, new password present and at least 6 characters, repeat present and equal to the
     * new one. For example, old "abc" fails on length before the new password is looked at.
     */
    private void checkParameter() {
        if (JStringKit.isBlank(old_password.getText().toString())) {
            ToastMaker.showLongToast(R.string.old_password_hint);
        } else if (old_password.getText().toString().length() < 6) {
            ToastMaker.showLongToast("密码不能小于6位");
        } else if (JStringKit.isBlank(new_password.getText().toString())) {
            ToastMaker.showLongToast(R.string.new_password_hint);
        } else if (new_password.getText().toString().length() < 6) {
            ToastMaker.showLongToast("密码不能小于6位");
        } else if (JStringKit.isBlank(repeat_password.getText().toString())) {
            ToastMaker.showLongToast(R.string.repeat_password_hint);
        } else if (!new_password.getText().toString().equals(repeat_password.getText().toString())) {
            ToastMaker.showLongToast(R.string.repeat_password_error);
        } else {
            edit();
        }
    }

    /**
     * Disabling the button while the wait dialog shows keeps a second tap from sending a second
     * request; each of the four callbacks closes the dialog and enables it again.
     */
    private void edit() {
        showWaitDialog("修改中...", false, null);
        edit.setEnabled(false);
        List<String> param = new ArrayList<String>();
        param.add(AppPreferences.instance().getString("phone"));
        param.add(AppPreferences.instance().getString("userkey"));
        // Passwords go out as MD5 hashes, old one first, after the stored phone and userkey.
        param.add(EncryptUtil.getMd5Value(old_password.getText().toString()));
        param.add(EncryptUtil.getMd5Value(new_password.getText().toString()));
        HttpConnent.post("account/editpassword", param, true, new HttpConnent.HttpCallBack() {
            @Override
            public void onSuccess(String result) {
                dismissDialog();
                edit.setEnabled(true);
                // Shows the server's answer text as the toast, then closes the screen.
                ToastMaker.showShortToast(result);
                finish();
            }

            @Override
            public void onError(String msg) {
                dismissDialog();
                edit.setEnabled(true);
                ToastMaker.showLongToast(msg);
            }

            @Override
            public void onLogin() {
                dismissDialog();
                edit.setEnabled(true);
                // A login-required answer opens the login screen and leaves this screen open
                // behind it.
                startActivity(new Intent(PasswordChangeActivity.this, LoginActivity.class));
            }

            @Override
            public void onFailure(HttpException e) {
                dismissDialog();
                edit.setEnabled(true);
                ToastMaker.showLongToast(getString(R.string.net_error));
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with MobclickAgent.onPause so the analytics session covers the time this screen
        // is in front.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
