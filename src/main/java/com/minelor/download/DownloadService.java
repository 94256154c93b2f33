/*
 * Starts and stops game downloads from intents carrying a serialized HotGameModel in the
 * "fileInfo" extra. After checking that external storage is writable, a start reuses the
 * DownloadTask kept for that game id or resolves a real URL. A URL with an apk extension is used
 * as is; anything else goes to UrlUtil.getCorrectHeaderField with mHandler, whose what-1 messages
 * feed startDownload. startDownload places the file under DOWNLOAD_PATH, then creates, stores and
 * starts the task.
 */
package com.minelor.download;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.minelor.model.HotGameModel;
import com.minelor.util.JFileKit;
import com.minelor.util.JStringKit;
import com.minelor.util.UrlUtil;
import com.minelor.view.ToastMaker;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class DownloadService extends Service {
	/**
	 * One task per game id. Entries are never removed in this class, so a repeated start calls
	 * download again on the same task.
	 */
	private Map<Integer, DownloadTask> mTasks = new LinkedHashMap<Integer, DownloadTask>();
	public static final String ACTION_START = "action_start";
	public static final String ACTION_STOP = "action_stop";
	public static final String ACTION_INSTALL = "action_install";
	public static final String ACTION_RESUME = "action_resume";
	public static final String ACTION_UNINSTALL = "action_uninstall";
	public static final String ACTION_UPDATE = "action_update";
	public static final String ACTION_FINISHED = "action_finished";
	public static final String ACTION_FAIL = "action_fail";

	/**
	 * The broadcasts that tell a download's state (from this service, and install and uninstall
	 * from BootReceiver), for the screens whose receivers show it.
	 */
	public static IntentFilter stateFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_UPDATE);
		filter.addAction(ACTION_FINISHED);
		filter.addAction(ACTION_STOP);
		filter.addAction(ACTION_FAIL);
		filter.addAction(ACTION_INSTALL);
		filter.addAction(ACTION_UNINSTALL);
		filter.addAction(ACTION_RESUME);
		return filter;
	}

	public static final String DOWNLOAD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/giftgame/download";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public synchronized int onStartCommand(Intent intent, int flags, int startId) {
		// A restarted sticky service may be delivered a null intent, which is skipped.
		if (intent != null) {
			HotGameModel fileInfo = (HotGameModel) intent.getSerializableExtra("fileInfo");
			if(!JFileKit.sdcardIsReadyForWrite()){
				Intent failIntent = new Intent();
				failIntent.setAction(ACTION_FAIL);
				failIntent.putExtra("id",fileInfo.getGame_id());
				sendBroadcast(failIntent);
				ToastMaker.showShortToast("下载失败,未检测到SD卡！");
				return START_STICKY_COMPATIBILITY;
			}else{
				if (ACTION_START.equals(intent.getAction())) {
					DownloadTask task = mTasks.get(fileInfo.getGame_id());
					if(task == null){
						if(!"apk".equals(JStringKit.getFileExtension(fileInfo.getGame_url()))){
							UrlUtil.getCorrectHeaderField(fileInfo, "apk", mHandler);
						}else{
							fileInfo.setRealUrl(fileInfo.getGame_url());
							startDownload(fileInfo);
						}
					}else{
						task.download();
					}
				} else if (ACTION_STOP.equals(intent.getAction())) {
					DownloadTask task = mTasks.get(fileInfo.getGame_id());
					if (task != null)
						task.stopDownload();
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * Created on the thread that constructs the service, the main thread, so startDownload runs
	 * there. Only what 1 with a HotGameModel object starts a download; other messages are ignored.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				if (msg.obj != null) {
					HotGameModel fileInfo = (HotGameModel) msg.obj;
					startDownload(fileInfo);
				}
				break;
			}
		}
	};
	
	
	/**
	 * Name and path are set on the model before the task is built because DownloadTask reads both;
	 * the name comes from the real URL, not game_url.
	 */
	private void startDownload(HotGameModel fileInfo) {
		String fileName = JStringKit.getFileName(fileInfo.getRealUrl());
		String path = DOWNLOAD_PATH + File.separator + fileName;
		if (!isInsideDownloadPath(new File(path))) {
			Intent failIntent = new Intent();
			failIntent.setAction(ACTION_FAIL);
			failIntent.putExtra("id", fileInfo.getGame_id());
			sendBroadcast(failIntent);
			return;
		}
		fileInfo.setFileName(fileName);
		fileInfo.setPath(path);
		DownloadTask task = new DownloadTask(this, fileInfo);
		mTasks.put(fileInfo.getGame_id(), task);
		task.download();
	}

	/**
	 * Compares canonical paths, so .. segments and links are resolved first. The trailing
	 * separator keeps a sibling folder such as download2 from matching. A name like ../x.apk
	 * resolves outside the folder and returns false, as does any IOException.
	 */
	private static boolean isInsideDownloadPath(File file) {
		try {
			String base = new File(DOWNLOAD_PATH).getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

}
