/*
 * Checks that NaturalOrderComparator compares runs of digits by numeric value and everything else
 * as text.
 */
package com.melvenia.ftpclientlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class NaturalOrderComparatorTest {

	@Test
	public void numbersSortByValueAndTextByCollator() {
		List<String> names = Arrays.asList("file10.txt", "file9.txt", "b", "a2b", "a10");
		names.sort(new NaturalOrderComparator());
		// "a2b" comes before "a10" because 2 < 10, and "file9.txt" comes before "file10.txt" for
		// the same reason; "x007" equals "x7", and a shorter prefix sorts first.
		assertEquals(Arrays.asList("a2b", "a10", "b", "file9.txt", "file10.txt"), names);
		assertEquals(0, NaturalOrderComparator.compareNatural("x007", "x7"));
		assertTrue(NaturalOrderComparator.compareNatural("x", "x1") < 0);
	}
}
