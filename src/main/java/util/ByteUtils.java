package util;

import app.role.Role;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Byte helpers for the command frames. Values are little-endian on the wire; the two-byte readers
 * take the high byte first, as in bytesToU16(p[5], p[4]).
 */
public class ByteUtils {

    // "05 5A 02 00": two upper-case digits per byte, one space between bytes.
    public static String toHexString(byte[] bytes) {
        return toHexWithSeparator(bytes, " ");
    }

    public static String toHex(byte[] bytes) {
        return toHexString(bytes);
    }

    public static String bytesToHexString(byte[] bytes) {
        return toHexString(bytes);
    }

    public static String toHexArray(byte[] bytes) {
        return toHexString(bytes);
    }

    // Hex dump for logs; decoded text is toText.
    public static String bytesToString(byte[] bytes) {
        return toHexString(bytes);
    }

    // FOTA state bytes as shown in logs and state notifications.
    public static String dualStateToString(byte[] state) {
        return toHexString(state);
    }

    public static String singleStateToString(byte[] state) {
        return toHexString(state);
    }

    public static String stateToString(byte[] state) {
        return toHexString(state);
    }

    // "055A0200": no separator.
    public static String bytesToHex(byte[] bytes) {
        return toHexWithSeparator(bytes, "");
    }

    public static String toHexCompact(byte[] bytes) {
        return bytesToHex(bytes);
    }

    // The key-map records travel as compact hex text.
    public static String bytesToText(byte[] bytes) {
        return bytesToHex(bytes);
    }

    public static String toKeyString(byte[] bytes) {
        return bytesToHex(bytes);
    }

    public static String toHexWithSeparator(byte[] bytes, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(byteToHex(bytes[i]));
        }
        return sb.toString();
    }

    public static String byteToHex(byte b) {
        return String.format("%02X", b & 0xFF);
    }

    public static String byteToHexString(byte b) {
        return byteToHex(b);
    }

    public static String byteToString(byte b) {
        return byteToHex(b);
    }

    public static String toHexByte(byte b) {
        return byteToHex(b);
    }

    public static String formatByte(byte b) {
        return byteToHex(b);
    }

    public static String toHexString(byte b) {
        return byteToHex(b);
    }

    public static String shortToHex(short s) {
        return String.format("%04X", s & 0xFFFF);
    }

    public static String toHexShort(short s) {
        return shortToHex(s);
    }

    public static short toShort(byte high, byte low) {
        return (short) (((high & 0xFF) << 8) | (low & 0xFF));
    }

    public static short bytesToShort(byte high, byte low) {
        return toShort(high, low);
    }

    public static int bytesToU16(byte high, byte low) {
        return toShort(high, low) & 0xFFFF;
    }

    public static int bytesToInt(byte high, byte low) {
        return bytesToU16(high, low);
    }

    public static int toUnsignedShort(byte high, byte low) {
        return bytesToU16(high, low);
    }

    public static int bytesToUint16(byte high, byte low) {
        return bytesToU16(high, low);
    }

    public static int bytesToWord(byte high, byte low) {
        return bytesToU16(high, low);
    }

    public static int combineBytes(byte high, byte low) {
        return bytesToU16(high, low);
    }

    public static int toInt(byte high, byte low) {
        return bytesToU16(high, low);
    }

    public static int bytesToInt16(byte high, byte low) {
        return toShort(high, low);
    }

    public static int toSignedShort(byte high, byte low) {
        return toShort(high, low);
    }

    // Little-endian: the byte at index 0 is the lowest.
    public static int bytesToInt(byte[] bytes) {
        int value = 0;
        for (int i = bytes.length - 1; i >= 0; i--) {
            value = (value << 8) | (bytes[i] & 0xFF);
        }
        return value;
    }

    public static int toInt(byte[] bytes) {
        return bytesToInt(bytes);
    }

    public static int combineBytes(byte b3, byte b2, byte b1, byte b0) {
        return bytesToInt(new byte[]{b0, b1, b2, b3});
    }

    public static byte[] toBytes(short value) {
        return new byte[]{(byte) (value & 0xFF), (byte) ((value >> 8) & 0xFF)};
    }

    public static byte[] shortToBytes(short value) {
        return toBytes(value);
    }

    public static byte[] buildPayload(short value) {
        return toBytes(value);
    }

    public static byte[] getDeviceInfo(short value) {
        return toBytes(value);
    }

    public static byte[] shortsToBytes(short[] values) {
        byte[] bytes = new byte[values.length * 2];
        for (int i = 0; i < values.length; i++) {
            System.arraycopy(toBytes(values[i]), 0, bytes, i * 2, 2);
        }
        return bytes;
    }

    public static String shortsToString(short[] values) {
        return Arrays.toString(values);
    }

    public static byte[] toBytes(int value) {
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    public static byte[] intToBytes(int value) {
        return toBytes(value);
    }

    public static String toText(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public static String bytesToAscii(byte[] bytes) {
        return new String(bytes, StandardCharsets.US_ASCII);
    }

    // The text before the first terminator byte, or all of it when there is none.
    public static String bytesToString(byte[] bytes, byte terminator) {
        int end = 0;
        while (end < bytes.length && bytes[end] != terminator) {
            end++;
        }
        return toText(Arrays.copyOf(bytes, end));
    }

    // A zero-padded name field.
    public static String toNameString(byte[] bytes) {
        return bytesToString(bytes, (byte) 0);
    }

    // Drops the zero bytes, the padding of a stored name.
    public static byte[] toUnicodeBytes(byte[] bytes) {
        byte[] out = new byte[bytes.length];
        int n = 0;
        for (byte b : bytes) {
            if (b != 0) {
                out[n++] = b;
            }
        }
        return Arrays.copyOf(out, n);
    }

    // "313233" gives "123".
    public static String hexToAscii(String hex) {
        return bytesToAscii(hexToBytes(hex));
    }

    // "0A0B" gives {0x0A, 0x0B}.
    public static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    public static byte[] toBytes(String hex) {
        return hexToBytes(hex);
    }

    public static byte[] stringToBytes(String hex) {
        return hexToBytes(hex);
    }

    public static String roleName(byte role) {
        for (Role r : Role.values()) {
            if (r.getId() == role) {
                return r.name();
            }
        }
        return Role.UNKNOWN.name();
    }
}
