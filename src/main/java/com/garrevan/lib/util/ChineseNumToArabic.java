package com.garrevan.lib.util;

/**
 * Converts Chinese numerals to numbers: with units ("二十五" 25, "一百零五" 105, "十二" 12, "两千" 2000,
 * "三万五千" 35000) or read digit by digit without units ("二五" 25, "零五" 5).
 */
public class ChineseNumToArabic {

	private static final String DIGITS = "零一二三四五六七八九";

	/**
	 * The value of the numeral, or null when there is none or it does not fit an Integer. Other
	 * characters are skipped when ignoreOthers is true; otherwise they make the result null.
	 */
	public static Integer cnNumericToArabic(String cnNumeric, boolean ignoreOthers) {
		if (cnNumeric == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (char c : cnNumeric.toCharArray()) {
			if (c == '两') {
				c = '二';
			} else if (c == '〇') {
				c = '零';
			}
			if (DIGITS.indexOf(c) != -1 || unit(c) > 0) {
				sb.append(c);
			} else if (!ignoreOthers) {
				return null;
			}
		}
		String text = sb.toString();
		if (text.length() == 0) {
			return null;
		}
		long value = 0;
		boolean hasUnit = false;
		for (char c : text.toCharArray()) {
			hasUnit |= unit(c) > 0;
		}
		if (!hasUnit) {
			for (char c : text.toCharArray()) {
				value = value * 10 + DIGITS.indexOf(c);
				if (value > Integer.MAX_VALUE) {
					return null;
				}
			}
			return (int) value;
		}
		long total = 0, section = 0, number = 0;
		boolean digitSeen = false;
		for (char c : text.toCharArray()) {
			int d = DIGITS.indexOf(c);
			if (d != -1) {
				number = d;
				digitSeen = true;
				continue;
			}
			long unit = unit(c);
			if (unit < 10000) {
				// "十二": a leading ten stands for one ten.
				if (number == 0 && !digitSeen && unit == 10) {
					number = 1;
				}
				section += number * unit;
			} else if (unit == 10000) {
				total += (section + number) * unit;
				section = 0;
			} else {
				total = (total + section + number) * unit;
				section = 0;
			}
			number = 0;
			digitSeen = false;
			if (total + section > Integer.MAX_VALUE) {
				return null;
			}
		}
		value = total + section + number;
		return value > Integer.MAX_VALUE ? null : Integer.valueOf((int) value);
	}

	private static long unit(char c) {
		switch (c) {
		case '十':
			return 10;
		case '百':
			return 100;
		case '千':
			return 1000;
		case '万':
			return 10000;
		case '亿':
			return 100000000;
		default:
			return 0;
		}
	}
}
