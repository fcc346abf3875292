/*
 * One process-wide instance holds the key and the SecureRandom, and encrypt and decrypt mirror
 * each other, so both depend on the same transformation, IV length and tag size constants. A null
 * input passes through either method unchanged. Every cryptographic failure, and malformed input
 * to decrypt, is rethrown as CipherException.
 */
package com.cyderel.common.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM encryption of stored secrets. Secrets are stored in H2 and replicated to every node, so
 * the key is derived from a fixed phrase and is the same in every JVM. The output is Base64 of the
 * random IV followed by the cipher text.
 */
public class CipherUtil {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";

    /**
     * Decrypt takes exactly this many leading bytes as the IV, so changing it makes all stored
     * output unreadable.
     */
    private static final int IV_LENGTH = 12;

    /**
     * doFinal appends a 16-byte tag to the cipher text: "pw" (2 bytes) gives 12 + 2 + 16 = 30
     * bytes, which is 40 Base64 characters.
     */
    private static final int TAG_BITS = 128;

    private static final CipherUtil INSTANCE = new CipherUtil();

    private final SecretKeySpec key;

    private final SecureRandom random = new SecureRandom();

    private CipherUtil() {
        try {
            // SHA-256 yields 32 bytes, so the key is AES-256.
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest("cyderel-secret-store-key".getBytes(StandardCharsets.UTF_8));
            this.key = new SecretKeySpec(digest, "AES");
        } catch (GeneralSecurityException e) {
            throw new CipherException(e);
        }
    }

    public static CipherUtil getInstance() {
        return INSTANCE;
    }

    public String encrypt(String plain) {
        if (plain == null) {
            return null;
        }
        try {
            // GCM needs a unique IV under one key, so each call draws a new one; as a result,
            // encrypting the same string twice gives different output.
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            // Cipher objects are not thread-safe, so each call makes its own while the shared key
            // and SecureRandom are reused.
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(
                    ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
        } catch (GeneralSecurityException e) {
            throw new CipherException(e);
        }
    }

    public String decrypt(String encrypted) {
        if (encrypted == null) {
            return null;
        }
        try {
            byte[] data = Base64.getDecoder().decode(encrypted);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The tag is checked in doFinal; a wrong key or altered bytes make it throw
            // AEADBadTagException, a GeneralSecurityException.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
            byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new CipherException(e);
        }
    }
}
