package com.daldario.client.common;

/**
 * Small string helpers.
 */
public class UtilAll {
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * True for null, an empty string or one of only whitespace.
     */
    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }

    /**
     * The bytes as lower-case hex, two digits each.
     */
    public static String byte2Hex(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The & 0xF drops the sign bits that >> copies from a negative byte: 0xAB is -85, -85
            // >> 4 is -6, and -6 & 0xF is 10, so the byte becomes "ab".
            out[2 * i] = HEX_DIGITS[(bytes[i] >> 4) & 0xF];
            out[2 * i + 1] = HEX_DIGITS[bytes[i] & 0xF];
        }
        return new String(out);
    }
}
