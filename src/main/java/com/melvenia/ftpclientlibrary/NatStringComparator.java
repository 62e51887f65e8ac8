/*
 * Natural-order string comparison: each string is cut into alternating runs of ASCII digits and
 * non-digits, and runs in the same position are compared in pairs, digit runs by numeric value and
 * others with the default-locale Collator. The first unequal pair decides. getChunkLength finds
 * each run boundary, and compare simply delegates to compareStrings.
 */
package com.melvenia.ftpclientlibrary;

import java.text.Collator;
import java.util.Comparator;

@SuppressWarnings("WeakerAccess")
public final class NatStringComparator implements Comparator<String> {

    /**
     * The result is negative, zero or positive, not only -1 or 1; e.g. "file2" against "file10":
     * the "file" runs tie, then "2" is padded to "02" against "10", and '0' - '1' gives -1.
     */
    public static int compareStrings(String str1, String str2) {

        int str1Index = 0;
        int str2Index = 0;

        // chunk is defined as uninterrupted sequence of digits or non-digits

        while (true) {

            int str1ChunkLength = getChunkLength(str1, str1Index);
            int str2ChunkLength = getChunkLength(str2, str2Index);

            // Both strings ending together means every run matched; a string whose runs end first
            // sorts before the other, so "a" comes before "a1".
            if (str1ChunkLength == 0 && str2ChunkLength == 0) {

                return 0;
            }

            if (str1ChunkLength == 0 && str2ChunkLength > 0) {

                return -1;
            }

            if (str1ChunkLength > 0 && str2ChunkLength == 0) {

                return 1;
            }

            // When only one run is numeric, e.g. "5" against "x", the pair goes to the Collator
            // branch.
            if (isDigit(str1.charAt(str1Index)) && isDigit(str2.charAt(str2Index))) {

                // str1 and str2 are both digit-type chunks

                int paddedLength = Math.max(str1ChunkLength, str2ChunkLength);

                // Zero padding compares digit runs by value without parsing them, so runs of any
                // length work; "007" and "7" compare equal.
                int str1LeadingZeros = paddedLength - str1ChunkLength;
                int str2LeadingZeros = paddedLength - str2ChunkLength;

                // add as many leading zeros as needed to pad short chunk to paddedLength

                int diff;
                for (int i = 0; i < paddedLength; i++) {

                    diff = (i < str1LeadingZeros ? '0' : str1.charAt(str1Index + i - str1LeadingZeros)) -
                            (i < str2LeadingZeros ? '0' : str2.charAt(str2Index + i - str2LeadingZeros))
                    ;

                    if (diff != 0) {

                        return diff;
                    }
                }

            } else {

                // str1 or str2 are non-digit-type chunks

                // locale-aware comparison

                int diff = Collator.getInstance().compare(
                        str1.substring(str1Index, str1Index + str1ChunkLength),
                        str2.substring(str2Index, str2Index + str2ChunkLength)
                );

                if (diff != 0) {

                    return diff;
                }
            }

            str1Index += str1ChunkLength;
            str2Index += str2ChunkLength;
        }
    }

    // -----

    // Comparator

    @Override public int compare(String left, String right) {

        return compareStrings(left, right);
    }

    // -----

    private static int getChunkLength(String string, int startIndex) {

        boolean digitChunk = false;
        int index;
        for (index = startIndex; index < string.length(); index++) {

            char character = string.charAt(index);

            boolean currentCharDigit = isDigit(character);

            if (!digitChunk && currentCharDigit) {

                if (index > startIndex) {

                    break;
                }

                digitChunk = true;

            } else if (digitChunk && !currentCharDigit) {

                break;
            }
        }

        return index - startIndex;
    }

    // -----

    private static boolean isDigit(char character) {

        return character >= '0' && character <= '9';
    }
}
