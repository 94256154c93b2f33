/*
 * Runs one resumable xUtils HTTP download of a game's real URL to its local path and reports its
 * life cycle. The callbacks broadcast ACTION_UPDATE, ACTION_FINISHED and ACTION_FAIL with the game
 * id. They also write progress and status through DownloadProgress keyed by game_url, and keep one
 * notification whose id is the game id. The builder ncb is created in onStart and reused by
 * onLoading and onFailure; stopDownload has effect only after download has run.
 */
package com.minelor.download;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.minelor.activity.GameDetailActivity;
import com.minelor.application.LocalApplication;
import com.minelor.db.DownloadProgress;
import com.minelor.game.R;
import com.minelor.model.HotGameModel;
import com.minelor.util.JFileKit;
import com.minelor.util.JPackage;
import com.minelor.util.JReport;

import java.io.File;

public class DownloadTask {
	private Context mContext;
	private HttpHandler<File> handler;
	private HttpUtils utils;
	private Intent intent;
	private HotGameModel mFileInfo;
	/**
	 * Shared builder so later updates keep the title, icon and tap target set in onStart.
	 */
	NotificationCompat.Builder ncb;
	Notification noti;

	public DownloadTask(Context context, HotGameModel fileInfo) {
		super();
		mContext = context;
		mFileInfo = fileInfo;
		utils = new HttpUtils();
	}

	public void download() {
		// The two true flags turn on xUtils auto-resume of a partial file and auto-rename.
		handler = utils.download(mFileInfo.getRealUrl(), mFileInfo.getPath(), true, true, new RequestCallBack<File>() {

			@Override
			public void onStart() {
				super.onStart();
				
				Intent detailIntent = new Intent();
				detailIntent.setClass(mContext, GameDetailActivity.class);
				detailIntent.putExtra("gameId", mFileInfo.getGame_id());
				detailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Using the game id as request code gives each game its own PendingIntent, and
				// FLAG_UPDATE_CURRENT refreshes its extras on reuse.
				PendingIntent contentIntent = PendingIntent.getActivity(mContext, mFileInfo.getGame_id(), detailIntent, PendingIntent.FLAG_UPDATE_CURRENT);		
				ncb = new NotificationCompat.Builder(mContext);
				ncb.setTicker(mFileInfo.getGame_name() + "下载中");
				ncb.setContentIntent(contentIntent);
				ncb.setDefaults(Notification.DEFAULT_LIGHTS);
				ncb.setContentTitle(mFileInfo.getGame_name()+"下载中...");
				ncb.setContentText("进度：0%");
				ncb.setSmallIcon(R.drawable.ic_launcher);
				noti = ncb.build();
				LocalApplication.getInstance().notificationManager.notify(mFileInfo.getGame_id(), noti);
				
				JReport.reportgame(JReport.DOWNLOAD, mFileInfo.getGame_id(),mFileInfo.getGame_package());
			}

			@Override
			public void onSuccess(ResponseInfo<File> responseInfo) {
				intent = new Intent();
				intent.setAction(DownloadService.ACTION_FINISHED);
				intent.putExtra("finished", 100);
				intent.putExtra("id", mFileInfo.getGame_id());
				mContext.sendBroadcast(intent);
				LocalApplication.getInstance().notificationManager.cancel(mFileInfo.getGame_id());
				// Recorded under game_url, the same key checkFinished uses in onFailure, with 100
				// and FINISH before installing.
				DownloadProgress.saveProgress(mFileInfo.getGame_id(), 100,
						mFileInfo.getGame_package(), mFileInfo.getFileName(),
						mFileInfo.getGame_url(),HotGameModel.FINISH);
			
				JPackage.installApp(mContext,mFileInfo.getPath());
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// A failure with the record already at 100 and the file check passing is treated
				// as a finished download; otherwise the record and file are dropped and a failed
				// notification is shown.
				if(DownloadProgress.checkFinished(mFileInfo.getGame_url())){
					if (JFileKit.checkFile(mFileInfo.getPath())) {
						intent = new Intent();
						intent.setAction(DownloadService.ACTION_FINISHED);
						intent.putExtra("finished", 100);
						intent.putExtra("id", mFileInfo.getGame_id());
						mContext.sendBroadcast(intent);
						JPackage.installApp(mContext,mFileInfo.getPath());
						LocalApplication.getInstance().notificationManager.cancel(mFileInfo.getGame_id());
					}else{
						DownloadProgress.deleteHistory(mFileInfo.getGame_id());
						JFileKit.deleteFileOnSDCard(mFileInfo.getPath());
						intent = new Intent();
						intent.setAction(DownloadService.ACTION_FAIL);
						intent.putExtra("id", mFileInfo.getGame_id());
						mContext.sendBroadcast(intent);
						ncb.setContentText("下载失败");
						noti = ncb.build();
						noti.flags = Notification.FLAG_INSISTENT;
						LocalApplication.getInstance().notificationManager.notify(mFileInfo.getGame_id(), noti);
					}
				}else{
					// Below 100, a failing file check ends in the same failure path, while a
					// passing one deletes the partial file and calls download again, restarting
					// from zero.
					if (!JFileKit.checkFile(mFileInfo.getPath())) {
						DownloadProgress.deleteHistory(mFileInfo.getGame_id());
						JFileKit.deleteFileOnSDCard(mFileInfo.getPath());
						intent = new Intent();
						intent.setAction(DownloadService.ACTION_FAIL);
						intent.putExtra("id", mFileInfo.getGame_id());
						mContext.sendBroadcast(intent);
						ncb.setContentText("下载失败");
						noti = ncb.build();
						noti.flags = Notification.FLAG_INSISTENT;
						LocalApplication.getInstance().notificationManager.notify(mFileInfo.getGame_id(), noti);
					}else{
						JFileKit.deleteFile(mFileInfo.getPath());
						download();
					}
				}
			}

			@Override
			public void onLoading(long total, long current, boolean isUploading) {
				super.onLoading(total, current, isUploading);
				intent = new Intent();
				intent.setAction(DownloadService.ACTION_UPDATE);
				// Long arithmetic before the int cast avoids overflow on large files: 512000 of
				// 2048000 bytes gives 51200000 / 2048000 = 25.
				intent.putExtra("finished", (int) (current * 100 / total));
				intent.putExtra("id", mFileInfo.getGame_id());
				mContext.sendBroadcast(intent);
				// Kept on the model so onCancelled can save the last percentage.
				mFileInfo.setProgress((int) (current * 100 / total));
				// Written on each progress callback with LOADING, upserting the row keyed by
				// game_url.
				DownloadProgress.saveProgress(mFileInfo.getGame_id(), mFileInfo.getProgress(),
						mFileInfo.getGame_package(), mFileInfo.getFileName(),
						mFileInfo.getGame_url(),HotGameModel.LOADING);
				ncb.setContentText("进度："+(int) (current * 100 / total)+"%");
				noti = ncb.build();
				LocalApplication.getInstance().notificationManager.notify(mFileInfo.getGame_id(), noti);
			}

			@Override
			public void onCancelled() {
				super.onCancelled();
				LocalApplication.getInstance().notificationManager.cancel(mFileInfo.getGame_id());
				// Stores the last percentage with STOP so the row shows where the download
				// stopped.
				DownloadProgress.saveProgress(mFileInfo.getGame_id(), mFileInfo.getProgress(),
						mFileInfo.getGame_package(), mFileInfo.getFileName(),
						mFileInfo.getGame_url(), HotGameModel.STOP);
			}

		});
	}

	public void stopDownload() {
		// handler is null until download has run, so a stop before that is ignored and sends no
		// broadcast. Cancelling leads to onCancelled, which records the STOP state.
		if (handler != null) {
			handler.cancel();
			intent = new Intent();
			intent.setAction(DownloadService.ACTION_STOP);
			intent.putExtra("id", mFileInfo.getGame_id());
			mContext.sendBroadcast(intent);
			LocalApplication.getInstance().notificationManager.cancel(mFileInfo.getGame_id());
		}
	}

}
