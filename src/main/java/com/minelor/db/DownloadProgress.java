/*
 * Persists one row per download URL holding a game's download percentage and status via the
 * application's xUtils dbUtils. The static helpers find the row by downloadUrl (by gameId when
 * deleting) and then insert, update or delete it; saveProgress is the write path and checkFinished
 * reads it back. Every DbException is printed and swallowed, so callers never see a failure.
 */
package com.minelor.db;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.minelor.application.LocalApplication;

public class DownloadProgress {
	@Id
	private int Id;
	private int gameId;
	/**
	 * Percentage from 0 to 100; only exactly 100 counts as complete in checkFinished.
	 */
	private int finished;
	private String mPackage;
	private String mFileName;
	private String downloadUrl;
	private int status;

	public DownloadProgress() {
	}

	/**
	 * Argument order differs from the next constructor: mFileName comes before mPackage, and
	 * finished after them.
	 */
	public DownloadProgress(int gameId, String mFileName, String mPackage, int finished, String downloadUrl, int status) {
		super();
		this.gameId = gameId;
		this.mFileName = mFileName;
		this.mPackage = mPackage;
		this.finished = finished;
		this.downloadUrl = downloadUrl;
		this.status = status;
	}

	/**
	 * Sets no status, so it stays 0.
	 */
	public DownloadProgress(int id, int gameId, int finished, String mPackage, String mFileName, String downloadUrl) {
		super();
		Id = id;
		this.gameId = gameId;
		this.finished = finished;
		this.mPackage = mPackage;
		this.mFileName = mFileName;
		this.downloadUrl = downloadUrl;
	}

	public int getId() {
		return Id;
	}

	public void setId(int id) {
		Id = id;
	}

	public int getGameId() {
		return gameId;
	}

	public void setGameId(int gameId) {
		this.gameId = gameId;
	}

	public int getFinished() {
		return finished;
	}

	public void setFinished(int finished) {
		this.finished = finished;
	}

	public String getmPackage() {
		return mPackage;
	}

	public void setmPackage(String mPackage) {
		this.mPackage = mPackage;
	}

	public String getmFileName() {
		return mFileName;
	}

	public void setmFileName(String mFileName) {
		this.mFileName = mFileName;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * Upserts by downloadUrl. An existing row has only finished and status replaced and keeps its
	 * first-saved gameId, package and file name; otherwise a row is inserted. Saving 40 then 100
	 * for one URL leaves a single row at 100. The class lock stops two concurrent calls from both
	 * missing the lookup and inserting twice.
	 */
	public synchronized static void saveProgress(int gameId, int progress, String mPackage, String mFileName, String downloadUrl, int status) {
		try {
			DownloadProgress pg = LocalApplication.getInstance().dbUtils.findFirst(Selector.from(DownloadProgress.class).where("downloadUrl", "=", downloadUrl));
			if (pg != null) {
				pg.setFinished(progress);
				pg.setStatus(status);
				LocalApplication.getInstance().dbUtils.update(pg);
			} else {
				LocalApplication.getInstance().dbUtils.save(new DownloadProgress(gameId, mFileName, mPackage, progress, downloadUrl, status));
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Changes only the status; does nothing when no row exists for the URL.
	 */
	public synchronized static void saveStatus(String downloadUrl, int status){
		try {
			DownloadProgress pg = LocalApplication.getInstance().dbUtils.findFirst(Selector.from(DownloadProgress.class).where("downloadUrl", "=", downloadUrl));
			if (pg != null) {
				pg.setStatus(status);
				LocalApplication.getInstance().dbUtils.update(pg);
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * False when no row exists, when its percentage is anything but 100, or when the query throws.
	 */
	public static boolean checkFinished(String url) {
		boolean finished = false;
		try {
			DownloadProgress pg = LocalApplication.getInstance().dbUtils.findFirst(Selector.from(DownloadProgress.class).where("downloadUrl", "=", url));
			if (pg != null) {
				if (pg.getFinished() == 100)
					finished = true;
				else
					finished = false;
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		return finished;
	}
	
	/**
	 * Matches on gameId, not URL, and removes only the first matching row.
	 */
	public synchronized static void deleteHistory(int id){
		try {
			DownloadProgress pg = LocalApplication.getInstance().dbUtils.findFirst(Selector.from(DownloadProgress.class).where("gameId", "=", id));
			if (pg != null) {
				LocalApplication.getInstance().dbUtils.delete(pg);
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

}
