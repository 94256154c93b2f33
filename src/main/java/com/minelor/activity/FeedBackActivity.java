/*
 * Collects feedback text and submits it to the server. The submit button rejects blank input with
 * a toast; otherwise feedBack shows a wait dialog and posts phone, userkey and text, in that
 * order, to the "feedback" request. Every callback dismisses the dialog. Success shows the
 * server's reply and closes the screen, and the login callback opens LoginActivity. Errors keep
 * the screen open with a toast.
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
import com.minelor.util.JStringKit;
import com.minelor.view.ToastMaker;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 反馈
 */
public class FeedBackActivity extends BaseActivity {
    @ViewInject(R.id.back)
    LinearLayout back;
    @ViewInject(R.id.title)
    TextView title;
    @ViewInject(R.id.submit)
    Button submit;
    @ViewInject(R.id.content)
    EditText content;

    @Override
    protected int getLayoutId() {
        return R.layout.feedback;
    }

    @Override
    protected void initParams() {
        title.setText(R.string.feedback);
    }

    @OnClick({R.id.submit, R.id.back})
    public void OnClick(View view) {
        switch (view.getId()) {
            case R.id.submit:
                if (JStringKit.isBlank(content.getText().toString())) {
                    ToastMaker.showLongToast(R.string.feedback_can_not_empty);
                }else{
                    feedBack(content.getText().toString());
                }
                break;
            case R.id.back:
                finish();
                break;
        }
    }

    /**
     * 反馈
     */
    private void feedBack(String text) {
        // The wait dialog stays up until one of the four callbacks below dismisses it.
        showWaitDialog("", true, null);
        List<String> params = new ArrayList<>();
        params.add(AppPreferences.instance().getString("phone"));
        params.add(AppPreferences.instance().getString("userkey"));
        params.add(text);
        HttpConnent.post("feedback", params, true, new HttpConnent.HttpCallBack() {
            @Override
            public void onSuccess(String result) {
                // The raw success string passed to the callback is shown to the user as the
                // confirmation message.
                ToastMaker.showLongToast(result);
                dismissDialog();
                finish();
            }

            @Override
            public void onError(String msg) {
                ToastMaker.showLongToast(msg);
                dismissDialog();
            }

            @Override
            public void onLogin() {
                dismissDialog();
                // This screen isn't finished here, so the typed text is still in place when the
                // user comes back from logging in.
                startActivity(new Intent(FeedBackActivity.this,LoginActivity.class));
            }

            @Override
            public void onFailure(HttpException e) {
                dismissDialog();
                ToastMaker.showLongToast(R.string.feedback_fail);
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
