/*
 * String checks: blankness, regex validation of phone numbers and passwords, and extraction of the
 * last path segment and its extension from a URL.
 */
package com.minelor.util;

import java.util.regex.Pattern;

/**
 * 字符串工具
 */
public class JStringKit {

	// 大陆手机号：1开头，第二位3-9，共11位
	private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");
	// 密码：6-16位字母或数字
	private static final Pattern PASSWORD = Pattern.compile("^[A-Za-z0-9]{6,16}$");

	/**
	 * null或只有空白
	 */
	public static boolean isBlank(String str) {
		return str == null || str.trim().length() == 0;
	}

	public static boolean isPhoneNumber(String str) {
		return str != null && PHONE.matcher(str).matches();
	}

	public static boolean isPassword(String str) {
		return str != null && PASSWORD.matcher(str).matches();
	}

	/**
	 * 文件扩展名（最后一段路径中最后一个'.'之后），没有则返回""
	 */
	public static String getFileExtension(String url) {
		String name = getFileName(url);
		int dot = name.lastIndexOf('.');
		if (dot < 0) {
			return "";
		}
		// Only the last dot counts: "x.tar.gz" gives "gz", and a name ending in '.' gives "".
		return name.substring(dot + 1);
	}

	/**
	 * 文件名：URL最后一段路径，不含查询串
	 */
	public static String getFileName(String url) {
		if (url == null) {
			return "";
		}
		String path = url;
		// The fragment is cut before the query: "a/b.apk?x=1#f" becomes "a/b.apk?x=1", then
		// "a/b.apk", and finally yields "b.apk".
		int cut = path.indexOf('#');
		if (cut >= 0) {
			path = path.substring(0, cut);
		}
		cut = path.indexOf('?');
		if (cut >= 0) {
			path = path.substring(0, cut);
		}
		// With no '/', lastIndexOf is -1 and the whole string is kept; a trailing '/' gives "".
		return path.substring(path.lastIndexOf('/') + 1);
	}
}
