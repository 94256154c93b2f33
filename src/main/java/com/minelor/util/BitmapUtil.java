/*
 * Decodes an image file at full size; a null or missing path gives null, and BitmapFactory also
 * returns null for files it cannot decode.
 */
package com.minelor.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class BitmapUtil {

	/**
	 * 从SD卡读取图片，文件不存在时返回null
	 */
	public static Bitmap getBitmapFromSD(String path) {
		if (path == null || !new File(path).exists()) {
			return null;
		}
		return BitmapFactory.decodeFile(path);
	}
}
