/*
 * Orders strings by splitting both into alternating runs of ASCII digits and other characters,
 * comparing digit runs by numeric value and other runs with the default-locale Collator, and
 * stopping at the first pair of runs that differs.
 */
package com.melvenia.ftpclientlibrary;

import java.text.Collator;
import java.util.Comparator;

/**
 * Compares strings in natural order, treating runs of digits as numbers.
 *
 */
public final class NaturalOrderComparator implements Comparator {

	/**
	 * Length of the run starting at start: all digits if the first character is one, otherwise
	 * everything up to the next digit; 0 at the end of the string.
	 */
	private static int chunkLength(final String s, final int start) {
		boolean inDigits = false;
		int i = start;

		for (; i < s.length(); ++i) {
			boolean digit = isDigit(s.charAt(i));

			if (!inDigits && digit) {
				if (i > start) {
					break;
				} else {
					inDigits = true;
				}
			} else if (inDigits && !digit) {
				break;
			}
		}
		return i - start;
	}

	static int compareNatural(final String s1, final String s2) {
		int aIndex = 0;
		int bIndex = 0;

		while (true) {
			final int aNum = chunkLength(s1, aIndex);
			final int bNum = chunkLength(s2, bIndex);

			if ((aNum == 0) && (bNum == 0)) {
				return 0;
			} else if ((aNum == 0) && (bNum > 0)) {
				return -1;
			} else if ((aNum > 0) && (bNum == 0)) {
				return 1;
			} else if (isDigit(s1.charAt(aIndex)) && isDigit(s2.charAt(bIndex))) {
				// The shorter run is left-padded with zeros: "9" against "10" compares "09" with
				// "10" and returns '0' minus '1'.
				final int iter = Math.max(aNum, bNum);
				final int aZeros = iter - aNum;
				final int bZeros = iter - bNum;

				for (int k = 0; k < iter; ++k) {
					final char aChar = (k < aZeros) ? '0' : s1.charAt(aIndex + k - aZeros);
					final char bChar = (k < bZeros) ? '0' : s2.charAt(bIndex + k - bZeros);

					if (aChar != bChar) {
						return aChar - bChar;
					}
				}
			} else {
				int cmp = Collator.getInstance().compare(s1.substring(aIndex, aIndex + aNum), s2.substring(bIndex, bIndex + bNum));
				if (cmp != 0) {
					return cmp;
				}
			}
			aIndex += aNum;
			bIndex += bNum;
		}
	}

	private static boolean isDigit(final char ch) {
		return ((ch >= '0') && (ch <= '9'));
	}

	public int compareStrings(final String s1, final String s2) {
		return compareNatural(s1, s2);
	}

	@Override
	public int compare(final Object object1, final Object object2) {
		return compareStrings((String)object1, (String)object2);
	}
}
