package util;

/**
 * Tells erased flash (all bytes 0xFF), which the writers skip.
 */
public class Checksum {

    public static boolean isBlank(byte[] data) {
        for (byte b : data) {
            if (b != (byte) 0xFF) {
                return false;
            }
        }
        return true;
    }

    public static boolean isErased(byte[] data) {
        return isBlank(data);
    }
}
