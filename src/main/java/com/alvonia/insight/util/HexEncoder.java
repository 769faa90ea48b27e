/*
 * Converts a byte array to lowercase hexadecimal text, two characters per byte in input order; an
 * empty array gives an empty string.
 */
package com.alvonia.insight.util;

public class HexEncoder {
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    public static String toHex(byte[] bytes) {
        char[] result = new char[bytes.length * 2];

        for (int byteIndex = 0; byteIndex < bytes.length; byteIndex++) {
            // Masking with 255 turns a negative byte such as -1 into 255, so the two lookups give
            // "ff" rather than a negative index.
            int value = bytes[byteIndex] & 255;
            result[byteIndex * 2] = HEX_DIGITS[value >>> 4];
            result[byteIndex * 2 + 1] = HEX_DIGITS[value & 15];
        }

        return new String(result);
    }
}
