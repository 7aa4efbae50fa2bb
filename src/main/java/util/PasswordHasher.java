/*
 * Encodes the text as UTF-8, digests it and writes each of the 32 digest bytes as two hex digits,
 * giving a 64-character string.
 */
package util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * One-way hash of a string, as lower-case hex SHA-256; the same text always gives the same hash.
 */
public class PasswordHasher {

    public static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is rethrown unchecked and hash
            // declares no checked exception.
            throw new IllegalStateException(e);
        }
    }
}
