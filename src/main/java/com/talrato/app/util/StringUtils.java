package com.talrato.app.util;

import com.google.common.base.Charsets;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

import java.util.UUID;

public class StringUtils {
    
    private enum DecodeState {
        NORMAL, ESCAPE, UNICODE_ESCAPE
    }
    
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();
    
    public static String bytesToHex(byte[] value) {
        return bytesToHex(value, false);
    }
    
    public static String decodeUnicode(String utf8) {
        // Escapes only shrink the text, so an output buffer the size of the input is enough.
        char[] out = new char[utf8.length()];
        char prev = ' ';
        DecodeState state = DecodeState.NORMAL;
        int j = 0;
        int unicode = 0;
        int unicodeDigitCount = 0;
        for (int i = 0, len = utf8.length(); i < len; i++) {
            // prev is the current character, and after the loop it is the last one read.
            prev = utf8.charAt(i);
            if (state == DecodeState.ESCAPE) {
                if (prev == 'u') {
                    state = DecodeState.UNICODE_ESCAPE;
                    unicode = 0;
                } else {
                    out[j++] = '\\';
                    out[j++] = prev;
                    state = DecodeState.NORMAL;
                }
            } else if (state == DecodeState.UNICODE_ESCAPE) {
                if (prev >= '0' && prev <= '9') {
                    unicode = (unicode << 4) + (prev - '0');
                } else if (prev >= 'a' && prev <= 'f') {
                    unicode = (unicode << 4) + (prev - 'a') + 10;
                } else if (prev >= 'A' && prev <= 'F') {
                    unicode = (unicode << 4) + (prev - 'A') + 10;
                } else {
                    throw new IllegalArgumentException("Malformed unicode escape");
                }
                unicodeDigitCount++;
                if (unicodeDigitCount == 4) {
                    out[j++] = (char) unicode;
                    state = DecodeState.NORMAL;
                    unicodeDigitCount = 0;
                }
            } else { // NORMAL
                if (prev == '\\') {
                    state = DecodeState.ESCAPE;
                } else {
                    out[j++] = prev;
                }
            }
        }
        if (state == DecodeState.ESCAPE) {
            out[j++] = prev;
        }
        return new String(out, 0, j);
    }
    
    /**
     * Convert non-ASCII characters (character code > 127) into unicode escape
     * characters ('\\u' followed by 4 hex digits).
     */
    public static String encodeUnicode(String text) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0, len = text.length(); i < len; i++) {
            char c = text.charAt(i);
            // Shifting right by 7 is nonzero only for codes above 127. A character outside the BMP
            // arrives as two surrogate chars and so becomes two escapes.
            if (c >> 7 > 0) {
                sb.append("\\u");
                sb.append(HEX_DIGITS[(c >> 12) & 0x0F]);
                sb.append(HEX_DIGITS[(c >> 8) & 0x0F]);
                sb.append(HEX_DIGITS[(c >> 4) & 0x0F]);
                sb.append(HEX_DIGITS[c & 0xF]);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String obfuscate(final String text) {
        HashFunction hf = Hashing.md5();
        // Hashes the text with MD5, then hashes that 32-character lowercase hex digest again, and
        // returns the second digest.
        String md5 = hf.hashString(hf.hashString(text, Charsets.UTF_8).toString(), Charsets.UTF_8).toString();
        return md5;
    }

    public static String random() {
        // A UUID string without its four dashes, so 32 hex characters.
        return UUID.randomUUID().toString().replaceAll("\\-", "");
    }
    
    public static String toMD5(final String text) {
        HashFunction hf = Hashing.md5();
        // Guava's HashCode.toString renders the digest as lowercase hex.
        return hf.hashString(text, Charsets.UTF_8).toString();
    }
    
    public static String bytesToHex(byte[] value, boolean isToReverse) {
        char[] hexChars = new char[value.length * 2];
        for (int j = 0; j < value.length; j++) {
            int v = value[j] & 0xFF;
            // With isToReverse the byte order is reversed, so {0x01, 0x02} gives "0201" instead of
            // "0102".
            int i = (isToReverse ? value.length - j - 1 : j) * 2;
            hexChars[i]     = HEX_DIGITS[v >>> 4];
            hexChars[i + 1] = HEX_DIGITS[v & 0x0F];
        }
        // Leading zeros are stripped, but the lookahead keeps a last digit, so {0x00, 0x0a} gives
        // "a", {0x00} gives "0" and an empty array gives "".
        return new String(hexChars).replaceFirst("^0+(?!$)", "");
    }

}
