/*
 * Hashes the string's UTF-8 bytes with MD5 and writes each of the 16 digest bytes as two hex
 * digits.
 */
package com.pelrivo.android.saw.library.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of a string as 32 lowercase hex digits.
 */
public class HashingHelper {

    public static String StringToMD5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                // %02x prints a byte's unsigned value, so byte -1 gives "ff", not "ffffffff".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
