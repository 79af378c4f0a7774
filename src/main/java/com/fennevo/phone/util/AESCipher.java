package com.fennevo.phone.util;

import androidx.annotation.NonNull;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES in CBC mode with PKCS#5 padding. A 32-byte key selects AES-256. Every encryption draws a
 * fresh 16-byte IV, which leads the output, so the same data never encrypts the same way twice.
 */
public final class AESCipher {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    @NonNull
    public static byte[] encrypt(@NonNull final byte[] key, @NonNull final byte[] data) throws Exception {
        final byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        final byte[] encrypted = cipher.doFinal(data);
        final byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
        System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
        return result;
    }

    /**
     * Throws when the data is shorter than an IV, or when the key or the padding is wrong.
     */
    @NonNull
    public static byte[] decrypt(@NonNull final byte[] key, @NonNull final byte[] data) throws Exception {
        if (data.length < IV_LENGTH) {
            throw new IllegalArgumentException("Data too short");
        }
        final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, IV_LENGTH));
        return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
    }

    private AESCipher() { }
}
