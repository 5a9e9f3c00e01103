/*
 * Turns text into AES ciphertext in ECB mode with PKCS5 padding, carried as Base64 without line
 * breaks, and turns it back again. decode accepts only what encode produced with the same key.
 */
package com.gh.platform.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps stored records encoded: writers encode, readers decode.
 */
public class AES {
    /**
     * The key is the first 16 characters of MD5.getMD5 of GHConfig.LOGIN_KEY, taken as UTF-8
     * bytes.
     */
    private static final SecretKeySpec KEY = new SecretKeySpec(
            MD5.getMD5(GHConfig.LOGIN_KEY).substring(0, 16).getBytes(StandardCharsets.UTF_8), "AES");

    public static String encode(String text) {
        return Base64.encodeToString(run(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    public static String decode(String text) {
        return new String(run(Cipher.DECRYPT_MODE, Base64.decode(text, Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }

    private static byte[] run(int mode, byte[] input) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, KEY);
            return cipher.doFinal(input);
        } catch (Exception e) {
            // Cipher errors, such as bad padding from a wrong key, come out as an unchecked
            // IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
    }
}
