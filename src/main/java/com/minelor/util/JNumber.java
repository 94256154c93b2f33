/*
 * Formats counts for display, switching at 10000 to ten-thousand units with one decimal, so 12345
 * becomes 1.2万.
 */
package com.minelor.util;

import java.text.DecimalFormat;

public class JNumber {

	private static DecimalFormat oneDecimalFormat = new DecimalFormat("###.0");

	public static String formatNum(int number) {
		if (number >= 10000) {
			return oneDecimalFormat.format(number / 10000.0) + "万";
		} else {
			return number + "";
		}
	}
}
