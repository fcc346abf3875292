package com.cyderel.common.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class StringUtil {

    public static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }

    public static boolean safeEquals(String a, String b) {
        return safeEquals(a, b, true);
    }

    /**
     * Null-safe equality; caseSensitive false ignores case. Two nulls are equal.
     */
    public static boolean safeEquals(String a, String b, boolean caseSensitive) {
        if (a == null || b == null) {
            return a == b;
        }
        return caseSensitive ? a.equals(b) : a.equalsIgnoreCase(b);
    }

    /**
     * Lower-case hex of the SHA-512 digest of the UTF-8 bytes of s.
     */
    public static String sha512Hex(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-512");
            return HexFormat.of().formatHex(digest.digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Splits s at each occurrence of the literal separator; null for a null s.
     */
    public static String[] slice(String s, String separator) {
        return slice(s, separator, false, false);
    }

    /**
     * Splits s at each occurrence of the literal separator, trimming each part when trim is set and
     * leaving out empty parts when omitEmpty is set; null for a null s.
     */
    public static String[] slice(String s, String separator, boolean trim, boolean omitEmpty) {
        if (s == null) {
            return null;
        }
        List<String> parts = new ArrayList<>();
        for (String part : s.split(Pattern.quote(separator), -1)) {
            String p = trim ? part.trim() : part;
            if (!omitEmpty || !p.isEmpty()) {
                parts.add(p);
            }
        }
        return parts.toArray(new String[0]);
    }

    /**
     * Drops the last character, if any, and returns the same builder.
     */
    public static StringBuilder removeLastChar(StringBuilder sb) {
        if (sb.length() > 0) {
            sb.setLength(sb.length() - 1);
        }
        return sb;
    }

    public static String toLower(String s) {
        return s == null ? null : s.toLowerCase(Locale.ROOT);
    }

    public static String toUpper(String s) {
        return s == null ? null : s.toUpperCase(Locale.ROOT);
    }

    /**
     * Puts the wrapper on both sides: wrap("a", "'") gives "'a'".
     */
    public static String wrap(String s, String wrapper) {
        return wrapper + s + wrapper;
    }
}
