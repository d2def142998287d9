/*
 * Encrypts text with AES-GCM under a key derived from a fixed string, storing a random 12-byte IV
 * before the ciphertext and its tag, and decrypt reverses that; both throw
 * GeneralSecurityException when the cipher fails.
 */
package com.galnetro.commons;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM encryption of saved text to Base64, a fresh IV in front of each ciphertext. Text that
 * this class did not encrypt fails GCM's check and is refused.
 */
public class StringEncryption {
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    /**
     * doFinal appends the 128-bit tag to the ciphertext, so the output is 16 bytes longer than the
     * UTF-8 input.
     */
    private static final int TAG_BITS = 128;

    private static SecretKeySpec getKey() throws GeneralSecurityException {
        byte[] key = MessageDigest.getInstance("SHA-256").digest("com.galnetro.commons.StringEncryption".getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(key, "AES");
    }

    public static String encrypt(String text) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(TAG_BITS, iv));
        byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        // For example "{}" gives 12 IV bytes plus 2 + 16 cipher bytes, 30 bytes in all, which
        // encode to 40 Base64 characters without line breaks.
        return Base64.encodeToString(ByteBuffer.allocate(IV_LENGTH + encrypted.length).put(iv).put(encrypted).array(), Base64.NO_WRAP);
    }

    public static String decrypt(String encryptedText) throws GeneralSecurityException {
        byte[] data = Base64.decode(encryptedText, Base64.NO_WRAP);
        // Data of at most 12 bytes has no room for a ciphertext; longer data that is still too
        // short for a tag fails in doFinal instead.
        if (data.length <= IV_LENGTH) {
            throw new GeneralSecurityException("Not an encrypted text");
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
        // doFinal checks the tag and throws AEADBadTagException, a GeneralSecurityException, when
        // key, IV or data do not match.
        return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
    }
}
