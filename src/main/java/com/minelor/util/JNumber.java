package com.minelor.util;

import java.text.DecimalFormat;

public class JNumber {

	private static DecimalFormat df2 = new DecimalFormat("###.0");

	public static String formatNum(int number) {
		if (number >= 10000) {
			return df2.format(number / 10000.0) + "万";
		} else {
			return number + "";
		}
	}
}
