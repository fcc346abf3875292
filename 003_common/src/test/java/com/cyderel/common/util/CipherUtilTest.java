/*
 * Checks that CipherUtil output can be read in a different JVM and that Credential.encryptedSecret
 * round-trips through decrypt.
 */
package com.cyderel.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.cyderel.common.lang.Credential;

import org.junit.jupiter.api.Test;

class CipherUtilTest {

    /** Encrypted in another JVM: the key must be the same across restarts and nodes. */
    private static final String ENCRYPTED_ELSEWHERE = "EXimSk0+y2NY3pXjvF+q7TvhMJjiVqwaeo7QSS4vsGTbBw==";

    @Test
    void decryptsWhatAnotherJvmEncrypted() {
        // GCM rejects data encrypted under any other key, so this passes only if the derived key
        // matches the JVM that made the constant.
        assertEquals("s3cret", CipherUtil.getInstance().decrypt(ENCRYPTED_ELSEWHERE));
    }

    @Test
    void credentialEncryptedSecretDecryptsBack() {
        Credential encrypted = new Credential("root", "pw").encryptedSecret();
        assertEquals("root", encrypted.getPrincipal());
        // Only inequality is asserted, because the random IV makes the exact output differ on each
        // run.
        assertNotEquals("pw", encrypted.getSecret());
        assertEquals("pw", CipherUtil.getInstance().decrypt(encrypted.getSecret()));
    }
}
