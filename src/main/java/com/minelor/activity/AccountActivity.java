/*
 * Shows the signed-in account's phone number and avatar, and sends the user on to change the
 * phone, password or avatar, or to log out. initParams stores the instance in the static activity
 * field and calls initData. initData either shows the signed-out state or fetches the account over
 * HTTP and hands the parsed User to refreshData. Avatar changes go from onButtonClicked (camera or
 * gallery) through onActivityResult to CropActivity. A RESULT_OK from request code 3 reloads the
 * account. Login state is read from AppPreferences under the "userkey" and "phone" keys, which
 * AccountFragment and the other activities also use.
 */
package com.minelor.activity;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minelor.application.LocalApplication;
import com.minelor.fragment.AccountFragment;
import com.minelor.game.R;
import com.minelor.http.HttpConnent;
import com.minelor.model.User;
import com.minelor.util.AppPreferences;
import com.minelor.util.JStringKit;
import com.minelor.view.ToastMaker;
import com.umeng.analytics.MobclickAgent;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账号相关
 */
public class AccountActivity extends BaseActivity {
    @ViewInject(R.id.back)
    LinearLayout back;
    @ViewInject(R.id.title)
    TextView title;
    @ViewInject(R.id.phone)
    TextView phone;
    @ViewInject(R.id.icon)
    CircleImageView icon;
    @ViewInject(R.id.exit)
    Button exit;
    @ViewInject(R.id.phone_change)
    RelativeLayout phone_change;
    @ViewInject(R.id.password_change)
    RelativeLayout password_change;
    @ViewInject(R.id.icon_change)
    RelativeLayout icon_change;
    /**
     * Replaced wholesale by each successful account fetch, and refreshData only runs after that,
     * so this empty instance never reaches the views.
     */
    User user = new User();
    /**
     * Static handle that CropActivity uses to call initData after an avatar upload succeeds; it is
     * set in initParams.
     */
    public static AccountActivity activity;

    @Override
    protected int getLayoutId() {
        return R.layout.account_info;
    }

    @Override
    protected void initParams() {
        activity = this;
        title.setText(R.string.account);
        initData();
    }

    @OnClick({R.id.back, R.id.exit, R.id.phone_change, R.id.password_change, R.id.icon_change})
    public void OnClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.phone_change:
                Intent changePhoneIntent = new Intent(getApplicationContext(), PhoneChangeActivity.class);
                // Request code 3 is shared with the crop screen, so a RESULT_OK from either one
                // reloads the account in onActivityResult.
                startActivityForResult(changePhoneIntent, 3);
                break;
            case R.id.password_change:
                Intent changePasswordIntent = new Intent(getApplicationContext(), PasswordChangeActivity.class);
                startActivity(changePasswordIntent);
                break;
            case R.id.exit:
                // The trailing 1 is the tag value that onButtonClicked checks to handle this as
                // the logout confirmation.
                showAlertDialog("", "确定退出登录？", new String[]{"", ""}, true, false, 1);
                break;
            case R.id.icon_change:
                // The trailing 2 is the tag for the avatar source picker; onButtonClicked maps its
                // positions 0, 1 and 2 to camera, gallery and cancel.
                showItemSelectDialog(new String[]{"", "", ""}, true, false, 2);
                break;
        }
    }

    /**
     * Branches on the tag: 1 is the logout confirmation and 2 the avatar source picker. Any other
     * tag value, or an unhandled position, leaves the dialog as it is.
     */
    @Override
    public void onButtonClicked(Dialog dialog, int position, Object tag) {
        if ((Integer) tag == 1) {
            switch (position) {
                case 0:
                    // initData tests "userkey" with isBlank, so blanking both stored values is
                    // enough to show the signed-out state from then on.
                    AppPreferences.instance().putString("userkey", "");
                    AppPreferences.instance().putString("phone", "");
                    dialog.cancel();
                    // The fragment is refreshed before this screen closes so that it shows the
                    // logout; the null check covers the case where no fragment instance exists.
                    if (AccountFragment.fragment != null)
                        AccountFragment.fragment.initData();
                    LocalApplication.userStatusChanged = true;//标记用户状态改变
                    finish();
                    break;
                case 1:
                    dialog.cancel();
                    break;
            }
        } else if ((Integer) tag == 2) {
            switch (position) {
                case 0://拍照
                    // The camera is told to write its picture to external storage, so this option
                    // shows a toast and does nothing when storage isn't mounted.
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        Intent getImageByCamera = new Intent(
                                MediaStore.ACTION_IMAGE_CAPTURE);
                        //启动拍照并保存到临时文件
                        String out_file_path = Environment.getExternalStorageDirectory() + "/giftgame/portrait/";
                        File dir = new File(out_file_path);
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }
                        // The name is fixed, so each capture overwrites the previous temp.jpg;
                        // onActivityResult for request code 2 reads this same path rather than
                        // anything in the returned Intent.
                        String fileName = "temp.jpg";
                        String filePath = out_file_path + fileName;
                        getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(filePath)));
                        getImageByCamera.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                        startActivityForResult(getImageByCamera, 2);
                        dismissDialog();
                    } else {
                        ToastMaker.showShortToast("请确认已经插入SD卡");
                    }

                    break;
                case 1://相册
                    Intent intent = new Intent(
                            Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intent, 1);
                    dismissDialog();
                    break;
                case 2:
                    dismissDialog();
                    break;
            }
        }
    }

    /**
     * Decides by the stored login rather than by the User field: a blank userkey means signed out
     * and no request is sent. Otherwise it sends phone and then userkey, in that order, as the
     * parameters of the "account" request. A JSON parse error is only logged, and the views keep
     * what they showed before.
     */
    public void initData() {
        if (JStringKit.isBlank(AppPreferences.instance().getString("userkey"))) {
            phone.setText("您还没有登录");
            icon.setImageResource(R.drawable.icon);
        } else {
            List<String> param = new ArrayList<>();
            param.add(AppPreferences.instance().getString("phone"));
            param.add(AppPreferences.instance().getString("userkey"));
            HttpConnent.get("account", param, true, new HttpConnent.HttpCallBack() {
                @Override
                public void onSuccess(String result) {
                    try {
                        user = User.JsonToModel(new JSONObject(result));
                        refreshData();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(String msg) {
                    ToastMaker.showLongToast(msg);
                }

                @Override
                public void onLogin() {
                    startActivity(new Intent(AccountActivity.this, LoginActivity.class));
                }

                @Override
                public void onFailure(HttpException e) {
                    ToastMaker.showLongToast(getString(R.string.net_error));
                }
            });
        }
    }

    /**
     * Only the avatar URL comes from the fetched User; the phone number shown is read from
     * AppPreferences. A blank URL falls back to the bundled icon.
     */
    private void refreshData() {
        if (!JStringKit.isBlank(user.getUser_icon())) {
            ImageLoader.getInstance().displayImage(user.getUser_icon(), icon);
        } else {
            icon.setImageResource(R.drawable.icon);
        }
        phone.setText(AppPreferences.instance().getString("phone"));
        if (AccountFragment.fragment != null)
            AccountFragment.fragment.initData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Intent intent=null;
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
                Uri selectedImage = data.getData(); // 获取系统返回的照片的Uri
                String path = selectedImage.getPath();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = null;
                try {
                    // Looks up the file path in the MediaStore DATA column; a null cursor throws
                    // at moveToFirst and lands in the catch below.
                    cursor = getContentResolver().query(selectedImage,
                            filePathColumn, null, null, null);
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    path = cursor.getString(columnIndex);  // 获取照片路径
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
                // path here is either the DATA column value or, when the lookup failed on a file:
                // URI, the path taken from the URI itself.
                intent = new Intent(this, CropActivity.class);
                intent.putExtra("icon", path);
                intent.putExtra("action", CropActivity.ACTION_CROP_AND_SUBMIT);
            startActivityForResult(intent, 3);
        } else if (requestCode == 2 && resultCode == RESULT_OK) {
            intent=new Intent(this,CropActivity.class);
            intent.putExtra("action", CropActivity.ACTION_CROP_AND_SUBMIT);
            intent.putExtra("icon", Environment.getExternalStorageDirectory() + "/giftgame/portrait/temp.jpg");
            startActivityForResult(intent, 3);
        }else if (requestCode == 3){
            if (resultCode == RESULT_OK){
                initData();
            }
        }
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
