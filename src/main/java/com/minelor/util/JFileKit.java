/*
 * File helpers. The cache directory is the external one when storage is mounted and the internal
 * one otherwise. Single files can be checked or deleted by path, and a null path is ignored.
 */
package com.minelor.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * 文件工具
 */
public class JFileKit {

	/**
	 * 缓存目录：SD卡可用时用外部缓存目录，否则用内部缓存目录
	 */
	public static String getDiskCacheDir(Context context) {
		File dir = null;
		if (sdcardIsReadyForWrite()) {
			dir = context.getExternalCacheDir();
		}
		// getExternalCacheDir can return null even while storage is mounted, so this fallback
		// covers both cases.
		if (dir == null) {
			dir = context.getCacheDir();
		}
		return dir.getPath();
	}

	public static boolean sdcardIsReadyForWrite() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * 文件是否存在
	 */
	public static boolean checkFile(String path) {
		return path != null && new File(path).exists();
	}

	public static void deleteFile(String path) {
		if (path == null) {
			return;
		}
		File file = new File(path);
		if (file.exists()) {
			// Per File.delete, a directory is removed only if it is empty.
			file.delete();
		}
	}

	/**
	 * 删除SD卡上的文件
	 */
	public static void deleteFileOnSDCard(String path) {
		deleteFile(path);
	}
}
