/*
 * String helpers: a repeating-key XOR over chars, and an MD5 hex digest of the UTF-8 bytes
 * produced through TextUtil.
 */
package com.minelor.util;

import java.io.UnsupportedEncodingException;

public class EncryptUtil {

	/**
	 * 异或加密：第i个字符与key的第(i % key长度)个字符异或；key为空时原样返回
	 */
	public static String yihuojiami(String text, String key) {
		if (text == null || key == null || key.length() == 0) {
			return text;
		}
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			// XOR is its own inverse, so running this again with the same key restores the text;
			// with a 3-char key, index 4 uses key char 1.
			chars[i] = (char) (chars[i] ^ key.charAt(i % key.length()));
		}
		return new String(chars);
	}

	/**
	 * MD5（UTF-8，小写十六进制）
	 */
	public static String getMd5Value(String str) {
		try {
			return TextUtil.getMessageDigest(str.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}
}
