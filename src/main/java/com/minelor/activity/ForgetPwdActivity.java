/*
 * Runs the first step of password recovery: the user enters a phone number, asks for a
 * verification code, then submits that code for checking. Tapping the get-code link validates the
 * number, disables the link and calls getCode. If the request succeeds, a Handler-posted Runnable
 * counts down from 60 and then re-enables the link; if it fails, the link is re-enabled at once.
 * Next step validates both fields and calls checkCode, which on success hands phone and code to
 * ForgetPwdActivity2 and closes this screen. onDestroy removes any pending countdown tick.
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
import com.minelor.util.JStringKit;
import com.minelor.view.ToastMaker;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 忘记密码
 *
 */
public class ForgetPwdActivity extends BaseActivity {
    @ViewInject(R.id.title)
    TextView title;
    @ViewInject(R.id.back)
    LinearLayout back;
    @ViewInject(R.id.et_phoneNum)
    EditText et_phoneNum;
    @ViewInject(R.id.tv_getCode)
    TextView tv_getCode;
    @ViewInject(R.id.et_code)
    EditText et_code;
    @ViewInject(R.id.btn_nextStep)
    Button btn_nextStep;
    Handler handler;
    Runnable runnable;
    /**
     * Seconds left before another code can be requested; set to 60 by a successful getCode and
     * lowered by one on each tick of runnable.
     */
    int count;

    @Override
    protected int getLayoutId() {
        return R.layout.forget_pw;
    }

    @Override
    protected void initParams() {
        title.setText(R.string.find_password);
        init();
    }

    @OnClick({R.id.tv_getCode, R.id.btn_nextStep, R.id.back})
    public void OnClick(View v) {
        switch (v.getId()) {
            case R.id.tv_getCode:
                if (JStringKit.isBlank(et_phoneNum.getText().toString())) {
                    ToastMaker.showLongToast(R.string.username_hint);
                } else if (!JStringKit.isPhoneNumber(et_phoneNum.getText().toString())) {
                    ToastMaker.showLongToast(R.string.please_input_right_phone_number);
                } else {
                    // Disabled before the request so repeated taps cannot send duplicate requests;
                    // every getCode callback either re-enables it or starts the countdown that
                    // re-enables it.
                    tv_getCode.setEnabled(false);
                    tv_getCode.setTextColor(getResources().getColor(R.color.text_grey));
                    getCode();
                }
                break;
            case R.id.btn_nextStep:
                if (JStringKit.isBlank(et_phoneNum.getText().toString())) {
                    ToastMaker.showLongToast(R.string.username_hint);
                } else if (!JStringKit.isPhoneNumber(et_phoneNum.getText().toString())) {
                    ToastMaker.showLongToast(R.string.please_input_right_phone_number);
                } else if (JStringKit.isBlank(et_code.getText().toString())) {
                    ToastMaker.showLongToast(R.string.code_hint);
                } else
                    checkCode(et_phoneNum.getText().toString(), et_code.getText().toString());
                break;
            case R.id.back:
                finish();
                break;
            default:
                break;
        }
    }

    private void init() {
        // Handler and runnable are created here, called from initParams, and are shared by
        // getCode, which starts the countdown, and onDestroy, which cancels it.
        handler = new Handler();
        runnable = new Runnable() {
            public void run() {// 1000毫秒之后回调
                // Decrement comes before display, so starting at 60 the label shows 59 on the
                // first tick and 0 on the sixtieth; the tick after that takes the else branch and
                // restores the link, about 60 seconds later.
                if (count != 0) {
                    //再次计时
                    count--;
                    tv_getCode.setText("请等待" + count + "秒");
                    handler.postDelayed(this, 1000);
                } else {
                    tv_getCode.setText(R.string.code_re);
                    tv_getCode.setEnabled(true);
                    tv_getCode.setTextColor(getResources().getColor(R.color.text_blue));
                    // This branch does not repost, so the countdown ends here; removeCallbacks
                    // also drops any copy still queued.
                    handler.removeCallbacks(this);
                }
            }
        };
    }

    private void getCode() {
        List<String> params = new ArrayList<String>();
        params.add("1");//1为找回密码
        params.add(et_phoneNum.getText().toString());
        // The values travel as an ordered list, so this order is exactly what HttpConnent receives
        // for the getcode request.
        params.add(AppPreferences.instance().getString("userkey"));
        params.add("");
        HttpConnent.get("getcode", params, true, new HttpConnent.HttpCallBack() {
            @Override
            public void onSuccess(String result) {
                count = 60;
                // A zero delay makes the first tick run at once, so the label switches to the wait
                // text right after success.
                handler.postDelayed(runnable, 0);
                ToastMaker.showLongToast(result);
            }

            @Override
            public void onError(String msg) {
                tv_getCode.setEnabled(true);
                tv_getCode.setTextColor(getResources().getColor(R.color.text_blue));
                ToastMaker.showLongToast(msg);
            }

            @Override
            public void onLogin() {
                tv_getCode.setEnabled(true);
                tv_getCode.setTextColor(getResources().getColor(R.color.text_blue));
                // Opens the login screen but leaves this one on the back stack.
                startActivity(new Intent(ForgetPwdActivity.this, LoginActivity.class));
            }

            @Override
            public void onFailure(HttpException e) {
                tv_getCode.setEnabled(true);
                tv_getCode.setTextColor(getResources().getColor(R.color.text_blue));
                ToastMaker.showShortToast(R.string.net_error);
            }
        });
    }

    private void checkCode(final String phone, final String code) {
        // Every callback below dismisses this dialog, so it never stays open after the request
        // ends.
        showWaitDialog(null, true, null);
        List<String> params = new ArrayList<String>();
        params.add(phone);
        params.add(code);
        HttpConnent.post("checkcode", params, true, new HttpConnent.HttpCallBack() {
            @Override
            public void onSuccess(String result) {
                dismissDialog();
                Intent i = new Intent(ForgetPwdActivity.this, ForgetPwdActivity2.class);
                i.putExtra("phone", phone);
                // ForgetPwdActivity2 reads these extras by the keys phone and code, so the key
                // names must match there.
                i.putExtra("code", code);
                startActivity(i);
                // Finishing means back from the reset screen skips this one.
                finish();
            }

            @Override
            public void onError(String msg) {
                ToastMaker.showLongToast(msg);
                dismissDialog();
            }

            @Override
            public void onLogin() {
                // Unlike getCode, this only closes the dialog; no message is shown and no login
                // screen is opened.
                dismissDialog();
            }

            @Override
            public void onFailure(HttpException e) {
                ToastMaker.showShortToast(R.string.net_error);
                dismissDialog();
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

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops pending ticks so the runnable cannot update tv_getCode after the activity is
        // destroyed.
        handler.removeCallbacks(runnable);
    }
}
