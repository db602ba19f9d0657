package tools;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Password hashes sent to the cloud.
 */
public class MD5Util {

    private static byte[] md5(String text) {
        try {
            return MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Hex MD5 without leading zeros, so it can be shorter than 32 characters. */
    public static String getMD5(String text) {
        return new BigInteger(1, md5(text)).toString(16);
    }

    /** 32-character lower-case hex MD5. */
    public static String getNewMD5(String text) {
        return String.format("%032x", new BigInteger(1, md5(text)));
    }
}
