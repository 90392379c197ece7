package app.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-256 of a flash range, the 32-byte digest the device returns for a compare.
 */
public class CrcUtil {

    public static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] compute(byte[] data) {
        return sha256(data);
    }

    public static byte[] checksum(byte[] data) {
        return sha256(data);
    }

    public static byte[] digest(byte[] data) {
        return sha256(data);
    }
}
