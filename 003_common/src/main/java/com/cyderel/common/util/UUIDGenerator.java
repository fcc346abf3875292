/*
 * Returns a random version-4 UUID in its 36-character hyphenated form.
 */
package com.cyderel.common.util;

import java.util.UUID;

public class UUIDGenerator {

    public static String uuid() {
        return UUID.randomUUID().toString();
    }
}
