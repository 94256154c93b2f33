/*
 * MD5 digest of a byte array as lowercase hex: 32 characters for MD5's 16 bytes, high nibble
 * first.
 */
package com.minelor.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class TextUtil {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/**
	 * MD5摘要，小写十六进制
	 */
	public static String getMessageDigest(byte[] buffer) {
		try {
			byte[] md = MessageDigest.getInstance("MD5").digest(buffer);
			char[] out = new char[md.length * 2];
			for (int i = 0; i < md.length; i++) {
				// The byte is sign-extended before >>>, so the mask keeps only one nibble: byte -1
				// gives 15 for both halves, "ff".
				out[i * 2] = HEX[(md[i] >>> 4) & 0x0f];
				out[i * 2 + 1] = HEX[md[i] & 0x0f];
			}
			return new String(out);
		} catch (NoSuchAlgorithmException e) {
			return "";
		}
	}
}
