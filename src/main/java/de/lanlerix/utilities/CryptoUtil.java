package de.lanlerix.utilities;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes identities before they are sent to the backend.
 */
public final class CryptoUtil {

    private static final String SALT = "lanlerix";

    private CryptoUtil() {
    }

    /**
     * The MD5 of the salt followed by the value (UTF-8), as 32 lower-case hex digits. The same value
     * always gives the same hash.
     */
    public static String md5WithSalt(String value) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest((SALT + value).getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
