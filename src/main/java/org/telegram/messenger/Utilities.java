/*
 * Static helpers shared across the app: a shared SecureRandom and background DispatchQueue,
 * upper-case hex encoding, SHA-256 and MD5 digests, and a lenient long parser that returns 0
 * instead of throwing on bad text. The digest helpers rethrow the checked NoSuchAlgorithmException
 * as IllegalStateException, since standard Java platforms must provide both algorithms.
 */
package org.telegram.messenger;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;

public class Utilities {
    public static SecureRandom random = new SecureRandom();
    public static volatile DispatchQueue globalQueue = new DispatchQueue("globalQueue");

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    public interface Callback<T> {
        void run(T arg);
    }

    /**
     * Each byte becomes two upper-case hex digits, high nibble first; masking with 0xff stops sign
     * extension, so byte -81 (0xAF) gives v = 175 and the chars A and F. A null array gives "".
     */
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xff;
            chars[i * 2] = HEX[v >>> 4];
            chars[i * 2 + 1] = HEX[v & 0x0f];
        }
        return new String(chars);
    }

    /**
     * Digests the whole array; a null array throws NullPointerException at data.length.
     */
    public static byte[] computeSHA256(byte[] data) {
        return computeSHA256(data, 0, data.length);
    }

    /**
     * A fresh MessageDigest is created per call, so concurrent callers share no digest state;
     * offset and len must lie within data.
     */
    public static byte[] computeSHA256(byte[] data, int offset, int len) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(data, offset, len);
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Hashes the UTF-8 bytes and lower-cases the hex, giving 32 characters; null text returns null
     * rather than a hash.
     */
    public static String MD5(String text) {
        if (text == null) {
            return null;
        }
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            return bytesToHex(md.digest(text.getBytes(StandardCharsets.UTF_8))).toLowerCase(Locale.ROOT);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Keeps the first run of digits, allowing a minus only before any digit, and stops at the
     * first other character once something was kept. Trace "ab-12x3": a and b are skipped, "-", 1
     * and 2 are kept, x stops, result -12. No digits, a lone "-" or a value beyond the long range
     * make Long.parseLong fail, giving 0.
     */
    public static long parseLong(String value) {
        if (value == null) {
            return 0;
        }
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c >= '0' && c <= '9') {
                digits.append(c);
            } else if (c == '-' && digits.length() == 0) {
                digits.append(c);
            } else if (digits.length() > 0) {
                break;
            }
        }
        try {
            return Long.parseLong(digits.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
