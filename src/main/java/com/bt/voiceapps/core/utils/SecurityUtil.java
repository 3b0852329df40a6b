package com.bt.voiceapps.core.utils;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM encryption of short texts, keyed by the SHA-256 of a seed. The result is Base64 of a
 * random 12-byte IV followed by the cipher text, so it can be kept in SharedPreferences.
 */
public class SecurityUtil {
    private static final int IV_LENGTH = 12;

    public static String encrypt(String seed, String clearText) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, seed, iv).doFinal(clearText.getBytes("UTF-8"));
            byte[] out = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException("Encryption failed", e);
        }
    }

    /**
     * Returns null when the text was not made by encrypt with this seed.
     */
    public static String decrypt(String seed, String encryptedText) {
        try {
            byte[] in = Base64.decode(encryptedText, Base64.NO_WRAP);
            Cipher cipher = cipher(Cipher.DECRYPT_MODE, seed, Arrays.copyOf(in, IV_LENGTH));
            return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    private static Cipher cipher(int mode, String seed, byte[] iv) throws Exception {
        byte[] key = MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8"));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }
}
