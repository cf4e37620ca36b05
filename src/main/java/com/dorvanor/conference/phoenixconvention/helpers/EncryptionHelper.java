/*
 * Encrypts a token with AES in GCM mode for storage and decrypts it again, deriving the same key
 * from a built-in phrase on every call. encryptToken puts its random IV in front of the cipher
 * text and Base64-encodes both, and decryptToken splits them apart in that order. A crypto failure
 * in either direction is rethrown as an unchecked IllegalStateException.
 */
package com.dorvanor.conference.phoenixconvention.helpers;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Turns a token into text that can be stored, and back. AES-GCM with a key derived from a fixed
 * phrase; the stored text is Base64 of a fresh 12-byte IV followed by the cipher text.
 */
public class EncryptionHelper {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final String KEY_PHRASE = "com.dorvanor.conference.phoenixconvention.token-key";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private static SecretKeySpec getKey() throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(KEY_PHRASE.getBytes(StandardCharsets.UTF_8));
        // SHA-256 gives 32 bytes and only the first 16 are kept, so the key is AES-128.
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }

    public static String encryptToken(String token) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A new random IV on each call, so encrypting the same token twice gives different
            // text; GCM must not reuse an IV under one key.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(token.getBytes(StandardCharsets.UTF_8));
            // Layout: 12 IV bytes, then the cipher text with GCM's 16-byte tag appended. For
            // example, a 10-byte token gives 26 bytes of cipher text, 38 stored bytes and 52
            // Base64 characters.
            byte[] stored = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, stored, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, stored, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(stored, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Token encryption failed", e);
        }
    }

    public static String decryptToken(String storedToken) {
        try {
            // Text that is not valid Base64 makes this throw IllegalArgumentException, which the
            // catch below does not handle.
            byte[] stored = Base64.decode(storedToken, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(TAG_BITS, stored, 0, IV_LENGTH));
            // Input that was changed or cut short fails the tag check and ends in
            // IllegalStateException instead of returning text.
            byte[] decrypted = cipher.doFinal(stored, IV_LENGTH, stored.length - IV_LENGTH);
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Token decryption failed", e);
        }
    }
}
