/*
 * Reacts to package install and removal broadcasts for apps this program downloaded, matched by
 * package name against stored DownloadProgress rows. On install it broadcasts action_install with
 * the game id, reports the event, and may delete the downloaded APK. On a real uninstall it
 * broadcasts action_uninstall, reports it, and deletes the row.
 */
package com.minelor.recieve;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.minelor.application.LocalApplication;
import com.minelor.db.DownloadProgress;
import com.minelor.download.DownloadService;
import com.minelor.util.AppPreferences;
import com.minelor.util.JFileKit;
import com.minelor.util.JPackage;
import com.minelor.util.JReport;

import java.io.File;

/**
 * 接受APK安装 卸载广播
 */
public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
			// The data string has the form "package:<name>", so that prefix is removed before
			// matching the mPackage column.
			String packageName = intent.getDataString();
			try {
				DownloadProgress downloadProgress = LocalApplication
						.getInstance().dbUtils.findFirst(Selector
						.from(DownloadProgress.class).where("mPackage", "=",
								packageName.replace("package:", "")));
				if (downloadProgress != null) {
					sendStatusChanged(downloadProgress.getGameId(),
							"action_install");
					JReport.reportgame(JReport.INSTALL, downloadProgress.getGameId(),
							downloadProgress.getmPackage());
					//安装后删除安装包
					if (AppPreferences.instance().getBoolean("key_delete_apk",true)){
						String path = DownloadService.DOWNLOAD_PATH + File.separator + downloadProgress.getmFileName();
						JFileKit.deleteFile(path);
					}
				}
			} catch (DbException e) {
				e.printStackTrace();
			}
			System.out.println("安装了:" + packageName + "包名的程序");
		}
		// An update in place sends the removal with EXTRA_REPLACING before the added broadcast: it is
		// no uninstall, and the record must stay for the added broadcast.
		if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED) && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
			String packageName = intent.getDataString();
			try {
				DownloadProgress downloadProgress = LocalApplication
						.getInstance().dbUtils.findFirst(Selector
						.from(DownloadProgress.class).where("mPackage", "=",
								packageName.replace("package:", "")));
				if (downloadProgress != null) {
					sendStatusChanged(downloadProgress.getGameId(),
							"action_uninstall");
					JReport.reportgame(JReport.UNINSTALL, downloadProgress.getGameId(),
							downloadProgress.getmPackage());
					// Once the row is deleted, a later install of this package finds no match
					// until a new download record exists.
					LocalApplication.getInstance().dbUtils.delete(downloadProgress);
				}
			} catch (DbException e) {
				e.printStackTrace();
			}
			System.out.println("卸载了:" + packageName + "包名的程序");
		}

	}

	/**
	 * 发送安装状态变化的消息
	 * @param id
	 * @param action
	 */
	private void sendStatusChanged(int id, String action) {
		// Clears the shared static JPackage.packages before broadcasting, so code reacting to the
		// action finds it null rather than holding the value from before the change.
		JPackage.packages = null;
		Intent intent = new Intent();
		intent.setAction(action);
		intent.putExtra("id", id);
		LocalApplication.getInstance().sendBroadcast(intent);
	}
}
