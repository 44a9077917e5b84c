/*
 * Checks cnNumericToArabic on unit forms, plain digit runs, trailing text and a value out of
 * range.
 */
package com.garrevan.lib.util;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The number rules of voice control: spoken Chinese numerals to numbers. */
public class ChineseNumToArabicTest {

	@Test
	public void unitsDigitsAndOthers() {
		assertEquals(Integer.valueOf(25), ChineseNumToArabic.cnNumericToArabic("二十五", false));
		assertEquals(Integer.valueOf(12), ChineseNumToArabic.cnNumericToArabic("十二", false));
		assertEquals(Integer.valueOf(105), ChineseNumToArabic.cnNumericToArabic("一百零五", false));
		assertEquals(Integer.valueOf(2000), ChineseNumToArabic.cnNumericToArabic("两千", false));
		assertEquals(Integer.valueOf(35000), ChineseNumToArabic.cnNumericToArabic("三万五千", false));
		// Digits with no unit characters read in order, giving the same 25 as the unit form.
		assertEquals(Integer.valueOf(25), ChineseNumToArabic.cnNumericToArabic("二五", false));
		// With false, text after the numeral gives null; with true, the tail is dropped and 20
		// returned.
		assertNull(ChineseNumToArabic.cnNumericToArabic("二十度", false));
		assertEquals(Integer.valueOf(20), ChineseNumToArabic.cnNumericToArabic("二十度", true));
		// This value gives null rather than a number.
		assertNull(ChineseNumToArabic.cnNumericToArabic("三百亿", false));
	}
}
