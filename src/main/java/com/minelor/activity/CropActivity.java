/*
 * Crops an image file into a square avatar, then either returns the result to the caller or
 * uploads it. The caller passes the image path in the "icon" extra and the mode in the "action"
 * extra. initParams scales the image with zoomImg and loads it into a fixed-ratio CropImageView.
 * On confirm, saveMyBitmap writes the crop to portrait.jpg in the pfgame folder. ACTION_ONLY_CROP
 * then returns that path as the "path" extra, while ACTION_CROP_AND_SUBMIT posts the file to
 * account/editicon and, on the server's success reply, refreshes the account screens through their
 * static handles and closes.
 */
package com.minelor.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.edmodo.cropper.CropImageView;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.minelor.application.LocalApplication;
import com.minelor.fragment.AccountFragment;
import com.minelor.game.R;
import com.minelor.util.AppPreferences;
import com.minelor.util.Const;
import com.minelor.util.DisplayUtil;
import com.minelor.util.EncryptUtil;
import com.minelor.util.L;
import com.minelor.view.ToastMaker;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class CropActivity extends BaseActivity {
    @ViewInject(R.id.back)
    LinearLayout back;
    @ViewInject(R.id.title)
    TextView title;
    @ViewInject(R.id.sure)
    TextView sure;
    @ViewInject(R.id.CropImageView)
    CropImageView cropImageView;
    /**
     * Path of the source image, taken from the "icon" extra; when it is absent the crop view is
     * left empty.
     */
    String iconPath;
    public static final String KEY_ACTION = "action";
    /**
     * Holds -1 only until initParams reads the extra; Bundle.getInt yields 0, which is
     * ACTION_ONLY_CROP, when the key is missing.
     */
    private int action = -1;
    public static final int ACTION_ONLY_CROP=0;
    public static final int ACTION_CROP_AND_SUBMIT=1;
    @Override
    protected int getLayoutId() {
        return R.layout.crop;
    }

    @Override
    protected void initParams() {
        action=getIntent().getExtras().getInt(KEY_ACTION);
        title.setText(R.string.crop);
        iconPath = getIntent().getStringExtra("icon");
        if (iconPath != null) {
            // Both bounds are the same converted 300 value, so the longer side of the image
            // becomes that size and the other side keeps the aspect ratio.
            Bitmap bm = zoomImg(BitmapFactory.decodeFile(iconPath), DisplayUtil.dip2px(getApplicationContext(), 300), DisplayUtil.dip2px(getApplicationContext(), 300));
            cropImageView.setFixedAspectRatio(true);
            cropImageView.setImageBitmap(bm);
        }
    }

    @OnClick({R.id.back, R.id.sure})
    public void OnClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.sure:
                Bitmap croppedBitmap = cropImageView.getCroppedImage();
                if (!saveMyBitmap("portrait", croppedBitmap)) {
                    ToastMaker.showShortToast("请确认已经插入SD卡");
                    break;
                }
                // Rebuilds the path that saveMyBitmap("portrait", …) has just written to. The two
                // must stay in step, because this File is what gets returned or uploaded.
                File dir = new File(Environment.getExternalStorageDirectory() + "/pfgame/");
                File portraitFile = new File(dir, "portrait.jpg");
                switch (action){
                    case ACTION_ONLY_CROP:
                        // Only this mode sets a result. The upload mode finishes without
                        // setResult, so its caller receives RESULT_CANCELED and is refreshed
                        // instead through AccountActivity.activity and AccountFragment.fragment.
                        Intent intent = new Intent();
                        intent.putExtra("path", portraitFile.toString());
                        setResult(RESULT_OK, intent);
                        L.d("path:"+portraitFile.toString());
                        finish();
                        break;
                    case ACTION_CROP_AND_SUBMIT:
                        RequestParams params = new RequestParams();
                        // The info field is phone and userkey joined by "|" and passed through
                        // EncryptUtil.yihuojiami before sending; the avatar goes as the "icon"
                        // file part.
                        StringBuilder sb = new StringBuilder();
                        sb.append(AppPreferences.instance().getString("phone"));
                        sb.append("|");
                        sb.append(AppPreferences.instance().getString("userkey"));
                        params.addBodyParameter("icon", portraitFile);
                        params.addBodyParameter("info", EncryptUtil.yihuojiami(sb.toString(), ""));
                        L.d(Const.url_base + "account/editicon");
                        LocalApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.POST, Const.url_base + "account/editicon",
                                params,
                                new RequestCallBack<String>() {
                                    @Override
                                    public void onStart() {
                                        ToastMaker.showShortToast("");
                                    }

                                    @Override
                                    public void onLoading(long total, long current, boolean isUploading) {
                                    }

                                    @Override
                                    public void onSuccess(ResponseInfo<String> responseInfo) {
                                        try {
                                            JSONObject json = new JSONObject(responseInfo.result);
                                            if (json.has("result")) {
                                                if (json.getString("result").equals("login")) {
                                                    ToastMaker.showShortToast("");
                                                } else if (json.getString("result").equals("error")) {
                                                    ToastMaker.showShortToast(json.getString("msg"));
                                                } else if (json.getString("result").equals("")) {
                                                    ToastMaker.showShortToast(json.getString("msg"));
                                                    if (AccountActivity.activity!=null){
                                                        AccountActivity.activity.initData();
                                                    }
                                                    if (AccountFragment.fragment!=null){
                                                        AccountFragment.fragment.initData();
                                                    }
                                                    finish();
                                                }
                                            } else {
                                                ToastMaker.showShortToast("");
                                            }
                                        } catch (JSONException e) {
                                            ToastMaker.showShortToast("");
                                        }
                                    }


                                    @Override
                                    public void onFailure(HttpException error, String msg) {
                                        ToastMaker.showShortToast(getString(R.string.net_error));
                                    }
                                });
                        break;
                    default:
                        finish();
                        break;
                }

                break;
        }
    }

    /**
     * Scales bm so that its longer side equals the matching bound and the other side keeps the
     * ratio, with integer division truncating the result. For 1000×500 into 300×300, width is
     * larger, so toWidth is 300 and toHeight is 300*500/1000 = 150, giving both scales 0.3. A
     * square image takes the else branch and uses newHeight.
     */
    public static Bitmap zoomImg(Bitmap bm, int newWidth, int newHeight) {
        // 获得图片的宽高
        int width = bm.getWidth();
        int height = bm.getHeight();
        // 计算缩放比例
        int toWidth;
        int toHeight;
        if (width > height) {
            toWidth = newWidth;
            toHeight = newWidth * height / width;
        } else {
            toHeight = newHeight;
            toWidth = newHeight * width / height;
        }
        // Each scale comes from a truncated target size, so the two can differ slightly: 1000×333
        // gives toHeight 99 and scales of 0.3 and about 0.2973.
        float scaleWidth = ((float) toWidth / width);
        float scaleHeight = ((float) toHeight / height);
        // 取得想要缩放的matrix参数
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        // 得到新的图片
        return Bitmap.createBitmap(bm, 0, 0, width, height,
                matrix, true);
    }


    /** Returns false, having written nothing, when the file can't be opened. */
    public static boolean saveMyBitmap(String bitName, Bitmap bitmap) {
        // mkdir creates only the single pfgame level under the external storage root. Its result
        // isn't checked; a failure shows up when the FileOutputStream is opened below.
        File dir = new File(Environment.getExternalStorageDirectory() + "/pfgame/");
        if (!dir.exists()) {
            dir.mkdir();
        }
        File file = new File(Environment.getExternalStorageDirectory().getPath() + "/pfgame/" + bitName + ".jpg");
        try {
            // A failure to create the file is ignored here; opening the stream below is what
            // decides whether the method returns false.
            file.createNewFile();
        } catch (IOException e) {
        }
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        // Writes a JPEG at quality 100 over any earlier portrait.jpg. Errors in flush or close are
        // only logged, and the method still returns true.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);

        try {
            fOut.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            fOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return true;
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
