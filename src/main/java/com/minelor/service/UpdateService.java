/*
 * Downloads an update package in the background and tracks it in a custom-layout notification. The
 * URL comes from the KEY_URL extra, and the application's httpUtils saves the file as giftgame.apk
 * under updateDirPath. onStart builds the notification builder, remote views and manager that
 * onLoading, onSuccess and onFailure reuse, and all of them post under id 3. Success opens the
 * package for installation, and both success and failure end the service.
 */
package com.minelor.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.minelor.activity.MainActivity;
import com.minelor.application.LocalApplication;
import com.minelor.game.R;

import java.io.File;

/**
 * 文件下载service
 *
 */
public class UpdateService extends Service {

    private static final String TAG = "UpdateService";
    /**
     * Extra key under which the start intent carries the download URL.
     */
    public static final String KEY_URL = "url";
    private IBinder binder = new LocalBinder();
    /**
     * Non-null from the start of a download until onDestroy clears it.
     */
    public static Service service = null;
    /**
     * The package is always written as giftgame.apk in this folder, and onSuccess rebuilds the
     * same path to find it.
     */
    private String updateDirPath = Environment
            .getExternalStorageDirectory() + "/giftgame/update/";
    private String downloadUrl;
    /**
     * These notification pieces stay null until the download's onStart creates them, and the later
     * callbacks reuse them.
     */
    RemoteViews updateView;
    NotificationManager notificationManager;
    Notification noti;
    NotificationCompat.Builder ncb;

    public class LocalBinder extends Binder {
        UpdateService getService() {
            return UpdateService.this;
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {// a sticky restart after the process was killed: no url to download
            stopSelf();
            return START_NOT_STICKY;
        }
        // getExtras returns null for an intent with no extras, so every start intent must carry
        // KEY_URL.
        downloadUrl = intent.getExtras().getString(KEY_URL);
        service = this;
        LocalApplication.getInstance().httpUtils.download(downloadUrl, updateDirPath + "giftgame.apk", true,
                true,
                new RequestCallBack<File>() {
                    @Override
                    public void onStart() {
                        // Tapping the progress notification brings up MainActivity. NEW_TASK is
                        // needed to start an activity from a service, and CLEAR_TOP removes
                        // activities above an existing MainActivity.
                        Intent mainIntent = new Intent();
                        mainIntent.setClass(getApplicationContext(),
                                MainActivity.class);
                        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        PendingIntent contentIntent = PendingIntent
                                .getActivity(getApplicationContext(), 1,
                                        mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        // The layout supplies the update_text label and the progress bar that
                        // onLoading rewrites, starting here at 0%.
                        updateView = new RemoteViews(getPackageName(),
                                R.layout.update);
                        updateView.setTextViewText(R.id.update_text,
                                getString(R.string.app_name) + "更新中，更新进度：" + 0 + "%");
                        ncb = new NotificationCompat.Builder(getApplicationContext());
                        ncb.setContent(updateView);
                        ncb.setTicker(getString(R.string.app_name) + "更新中");
                        ncb.setContentIntent(contentIntent);
                        ncb.setDefaults(Notification.DEFAULT_LIGHTS);
                        ncb.setSmallIcon(R.drawable.ic_launcher);
                        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        noti = ncb.build();
                        // Plain assignment replaces every flag build() set with FLAG_INSISTENT
                        // alone.
                        noti.flags = Notification.FLAG_INSISTENT;
                        noti.contentView = updateView;
                        // Every callback posts with id 3, so each post replaces this notification
                        // rather than adding another.
                        notificationManager.notify(3, noti);
                    }

                    @Override
                    public void onLoading(long total, long current, boolean isUploading) {
                        // The double cast avoids integer division, which would show 0 until the
                        // end. For example, 2,500,000 of 10,000,000 bytes gives 25. A total of 0
                        // gives NaN or infinity, which the int cast turns into 0 or
                        // Integer.MAX_VALUE.
                        updateView.setTextViewText(R.id.update_text,
                                getString(R.string.app_name) + "更新中，更新进度："
                                        + (int) ((current / (double) total) * 100) + "%");
                        // Max 100 matches the percentage scale, and false keeps the bar
                        // determinate.
                        updateView
                                .setProgressBar(
                                        R.id.progress,
                                        100,
                                        (int) ((current / (double) total) * 100),
                                        false);
                        // A fresh notification is built and posted on each progress event so the
                        // changed remote views reach the status bar.
                        ncb.setContent(updateView);
                        noti = ncb.build();
                        noti.contentView = updateView;
                        notificationManager.notify(3, noti);
                    }

                    @Override
                    public void onSuccess(ResponseInfo<File> responseInfo) {
                        File apkFile = new File(updateDirPath + "giftgame.apk");
                        Intent intent = new Intent();
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setAction(Intent.ACTION_VIEW);
                        // For giftgame.apk this gives the package-archive type, so the view intent
                        // goes to the package installer.
                        String type = getMIMEType(apkFile);
                        intent.setDataAndType(Uri.fromFile(apkFile), type);
                        // From here on, tapping the notification opens the downloaded package
                        // instead of MainActivity.
                        PendingIntent contentIntent = PendingIntent
                                .getActivity(getApplicationContext(), 1,
                                        intent, PendingIntent.FLAG_UPDATE_CURRENT);

                        updateView.setTextViewText(R.id.update_text,
                                getString(R.string.app_name) + "下载完成，点击更新");
                        ncb.setContent(updateView);
                        ncb.setContentIntent(contentIntent);
                        noti = ncb.build();
                        noti.flags = Notification.FLAG_INSISTENT;
                        // This second assignment overwrites the first and leaves only
                        // FLAG_AUTO_CANCEL, so a tap dismisses the notification.
                        noti.flags = Notification.FLAG_AUTO_CANCEL;
                        noti.contentView = updateView;
                        notificationManager.notify(3, noti);
                        openFile(apkFile);
                        // Calling onDestroy directly stops the service through stopService and
                        // clears the static reference.
                        onDestroy();
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        updateView.setTextViewText(R.id.update_text,
                                getString(R.string.app_name) + "下载失败");
                        ncb.setContent(updateView);
                        noti = ncb.build();
                        noti.flags = Notification.FLAG_INSISTENT;
                        noti.contentView = updateView;
                        notificationManager.notify(3, noti);
                        onDestroy();
                    }
                });
        // After the process is killed, START_STICKY makes the system restart the service with a
        // null intent, and the check at the top stops it at once.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // An explicit intent for this class stops the running instance, which lets the download
        // callbacks end the service by calling this method.
        stopService(new Intent(getApplicationContext(), UpdateService.class));
        service = null;
        super.onDestroy();
    }

    /**
     * open the file
     *
     * @param file the file to open
     */
    private void openFile(File file) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);

        String type = getMIMEType(file);

        intent.setDataAndType(Uri.fromFile(file), type);
        startActivity(intent);
    }

    /**
     * get the file type
     *
     * @param file the file
     * @return the MIME type derived from the file extension
     */
    private String getMIMEType(File file) {
        String type = "";
        String fileName = file.getName();
        String extension = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length()).toLowerCase();
        if (extension.equals("m4a") || extension.equals("mp3") || extension.equals("mid") || extension.equals("xmf") || extension.equals("ogg")
                || extension.equals("wav")) {
            type = "audio";

        } else if (extension.equals("3gp") || extension.equals("mp4")) {
            type = "video";

        } else if (extension.equals("jpg") || extension.equals("gif") || extension.equals("png") || extension.equals("jpeg") || extension.equals("bmp")) {
            type = "image";

        } else if (extension.equals("apk")) {
            type = "application/vnd.android.package-archive";

        } else {
            type = "*";
        }

        // The apk type already has a subtype, so only the wildcard top-level types get one here.
        if (!extension.equals("apk")) {
            type += "/*";
        }
        return type;
    }

}
