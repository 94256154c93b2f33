/*
 * Lets the signed-in user move the account to a new phone number in two steps. get_code checks the
 * new number and asks "getcode" for a verification code, and on success a Handler-driven countdown
 * keeps the button disabled for about 60 seconds. The edit button validates all fields in
 * checkParameter and then posts old phone, userkey, new phone, the MD5 of the password and the
 * code to "account/editphone". On success the new number replaces "phone" in AppPreferences and
 * the screen finishes with RESULT_OK.
 */
package com.minelor.activity;

import android.content.Intent;
import android.os.Handler;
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

public class PhoneChangeActivity extends BaseActivity {
    @ViewInject(R.id.title)
    TextView title;
    @ViewInject(R.id.edit)
    Button edit;
    @ViewInject(R.id.password)
    EditText password;
    @ViewInject(R.id.old_phone)
    EditText old_phone;
    @ViewInject(R.id.new_phone)
    EditText new_phone;
    @ViewInject(R.id.code)
    EditText code;
    @ViewInject(R.id.get_code)
    TextView get_code;
    @ViewInject(R.id.back)
    LinearLayout back;
    /**
     * Seconds left in the resend countdown; getCode sets it to 60 and runnable counts it down.
     */
    int count;
    /**
     * Handler and runnable are created in init, called from initParams, and runnable keeps
     * re-posting itself once a second while count is above zero.
     */
    Handler handler;
    Runnable runnable;

    @Override
    protected int getLayoutId() {
        return R.layout.change_phone;
    }

    @Override
    protected void initParams() {
        title.setText(R.string.phone_change);
        init();
    }

    @OnClick({R.id.back, R.id.edit,R.id.get_code})
    public void OnClick(View v) {
        switch (v.getId()) {
            case R.id.edit:
                checkParameter();
                break;
            case R.id.get_code:
                // The code button needs a non-blank new number in phone format; it is greyed and
                // disabled before the request so it can't be tapped again while the request is
                // pending.
                if(JStringKit.isBlank(new_phone.getText().toString())){
                    ToastMaker.showLongToast(R.string.username_hint);
                }else if(!JStringKit.isPhoneNumber(new_phone.getText().toString())){
                    ToastMaker.showLongToast(R.string.please_input_right_phone_number);
                }else{
                    get_code.setEnabled(false);
                    get_code.setTextColor(getResources().getColor(R.color.text_grey));
                    getCode();
                }
                break;
            case R.id.back:
                finish();
                break;
        }
    }

    /**
     * Checks in order: new phone present and valid, old phone present and valid, code present,
     * password present; the first failure shows its toast and nothing is sent.
     */
    private void checkParameter() {
        if(JStringKit.isBlank(new_phone.getText().toString())){
            ToastMaker.showLongToast(R.string.new_phone_hint);
        }else if(!JStringKit.isPhoneNumber(new_phone.getText().toString())){
            ToastMaker.showLongToast(R.string.please_input_right_phone_number);
        }else if(JStringKit.isBlank(old_phone.getText().toString())){
            ToastMaker.showLongToast(R.string.old_phone_hint);
        }else if(!JStringKit.isPhoneNumber(old_phone.getText().toString())){
            ToastMaker.showLongToast(R.string.please_input_right_phone_number);
        }else if(JStringKit.isBlank(code.getText().toString())){
            ToastMaker.showLongToast(R.string.code_hint);
        }else if(JStringKit.isBlank(password.getText().toString())){
            ToastMaker.showLongToast(R.string.password_hint);
        }else{
            edit();
        }
    }

    private void init() {
        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                // Each tick lowers count and shows it, e.g. from 60 the first tick shows 59 and
                // the 60th shows 0; the next tick sees 0 and enables the button again, about 60
                // seconds after the code was sent.
                if (count == 0) {
                    get_code.setEnabled(true);
                    get_code.setTextColor(getResources().getColor(R.color.text_blue));
                    get_code.setText(R.string.code_re);
                    handler.removeCallbacks(this);
                } else {
                    count--;
                    get_code.setText("请等待" + count + "秒");
                    handler.postDelayed(this, 1000);
                }
            }
        };
    }
    
    private void getCode() {
        List<String> info = new ArrayList<>();
        // The parameters go as the fixed value "2", the stored phone, userkey, and the new number
        // the code is sent to.
        info.add("2");
        info.add(AppPreferences.instance().getString("phone"));
        info.add(AppPreferences.instance().getString("userkey"));
        info.add(new_phone.getText().toString());
        HttpConnent.get("getcode", info, true, new HttpConnent.HttpCallBack() {
            
            @Override
            public void onSuccess(String result) {
                count = 60;
                // Starts the countdown at once; the button stays disabled, and only runnable
                // enables it again.
                handler.postDelayed(runnable, 0);
                ToastMaker.showShortToast(result);
            }
            
            @Override
            public void onLogin() {
                // Every callback other than onSuccess enables the button and turns it blue again
                // right away, since no countdown has started.
                get_code.setEnabled(true);
                get_code.setTextColor(getResources().getColor(R.color.text_blue));
                startActivity(new Intent(PhoneChangeActivity.this, LoginActivity.class));
            }
            
            @Override
            public void onError(String msg) {
                get_code.setEnabled(true);
                get_code.setTextColor(getResources().getColor(R.color.text_blue));
                ToastMaker.showLongToast(msg);
            }
            
            @Override
            public void onFailure(HttpException e) {
                get_code.setEnabled(true);
                get_code.setTextColor(getResources().getColor(R.color.text_blue));
                ToastMaker.showLongToast(getString(R.string.net_error));
            }
        });
    }

    private void edit() {
        showWaitDialog("修改中...", false, null);
        edit.setEnabled(false);
        List<String> param = new ArrayList<String>();
        // The old number comes from the field as typed rather than from preferences, followed by
        // userkey, new phone, MD5 of the password and the code.
        param.add(old_phone.getText().toString());
        param.add(AppPreferences.instance().getString("userkey"));
        param.add(new_phone.getText().toString());
        param.add(EncryptUtil.getMd5Value(password.getText().toString()));
        param.add(code.getText().toString());
        HttpConnent.post("account/editphone", param, true, new HttpConnent.HttpCallBack() {
            @Override
            public void onSuccess(String result) {
                dismissDialog();
                // Stores the new number as "phone", so later requests that read "phone" from
                // AppPreferences send it.
                AppPreferences.instance().putString("phone", new_phone.getText().toString());
                edit.setEnabled(true);
                ToastMaker.showShortToast(result);
                // RESULT_OK tells the screen that started this one that the number changed.
                setResult(RESULT_OK);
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
                // A login-required answer here is shown as a wrong old phone number, and no login
                // screen is opened.
                ToastMaker.showLongToast("旧手机号错误");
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
        // Removing the pending tick stops runnable from running, and changing get_code, after the
        // screen is gone.
        handler.removeCallbacks(runnable);
    }
}
