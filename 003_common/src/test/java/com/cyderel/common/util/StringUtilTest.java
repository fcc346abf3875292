/*
 * Pins the edge cases of StringUtil: nulls in safeEquals and slice, empty parts, a separator that
 * is special in regex, an empty builder and one known digest.
 */
package com.cyderel.common.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StringUtilTest {

    @Test
    void safeEqualsIsNullSafeAndCaseInsensitiveOnRequest() {
        assertTrue(StringUtil.safeEquals(null, null));
        assertFalse(StringUtil.safeEquals("a", null));
        assertFalse(StringUtil.safeEquals(null, "a"));
        // The two-argument form is case-sensitive.
        assertFalse(StringUtil.safeEquals("Admin", "admin"));
        assertTrue(StringUtil.safeEquals("Admin", "admin", false));
    }

    @Test
    void sliceSplitsOnLiteralSeparatorAndOptionallyTrimsAndDropsEmpties() {
        assertNull(StringUtil.slice(null, ","));
        // The split limit of -1 keeps empty parts, so the empty middle part survives; a trailing
        // separator would likewise give a trailing empty string.
        assertArrayEquals(new String[] {"1", "", "3"}, StringUtil.slice("1,,3", ","));
        // Trimming runs before the empty check, so the blank middle part becomes empty and is
        // dropped.
        assertArrayEquals(new String[] {"a", "b"}, StringUtil.slice(" a , ,b ", ",", true, true));
        // The separator is quoted as a literal; as a regex, "|" would match the empty string and
        // split between every character.
        assertArrayEquals(new String[] {"1.2", "3"}, StringUtil.slice("1.2|3", "|"));
    }

    @Test
    void removeLastCharDropsOneCharacterAndToleratesEmpty() {
        assertEquals("a,b", StringUtil.removeLastChar(new StringBuilder("a,b,")).toString());
        assertEquals("", StringUtil.removeLastChar(new StringBuilder()).toString());
    }

    @Test
    void sha512HexIsTheHexDigest() {
        // The expected value is 128 lower-case hex characters, two for each of the digest's 64
        // bytes.
        assertEquals("ddaf35a193617abacc417349ae20413112e6fa4e89a97ea20a9eeee64b55d39a"
                + "2192992a274fc1a836ba3c23a3feebbd454d4423643ce80e2a9ac94fa54ca49f", StringUtil.sha512Hex("abc"));
    }
}
