/*
 * Holds an 8-byte record and converts it to and from a 16-character hex string. The record is one
 * code byte, one type byte, a 16-bit value and a 32-bit extra. parseAll splits a concatenated
 * string into such records. Two static GestureInfo lists shared by the whole program sit
 * alongside, with add, clear, get and set helpers. The static TYPE_0 is shared state: every hex
 * parse writes it, and encode reads it for records without their own type byte.
 */
package app.registry;

import util.ByteUtils;
import gesture.GestureInfo;

import java.util.ArrayList;
import java.util.List;

public class StatusRecord {

    /**
     * These lists are static and shared across all users. setPending and setCompleted replace the
     * reference, so a list obtained earlier from a getter stops being the live one.
     */
    public static List<GestureInfo> pendingEvents = new ArrayList();
    public static List<GestureInfo> completedEvents = new ArrayList();

    /**
     * TYPE_0 is not final. Each hex parse overwrites it.
     */
    public static byte TYPE_0 = 0;
    public static byte TYPE_0_ALT = 0;
    public static byte TYPE_0_BIS = 0;
    public static byte TYPE_1 = 1;
    public static byte TYPE_2 = 2;
    public static byte TYPE_3 = 3;
    public static byte TYPE_4 = 4;
    public static byte TYPE_5 = 5;
    public static byte TYPE_6 = 6;
    public static byte TYPE_7 = 7;
    public static byte TYPE_8 = 8;
    public static byte TYPE_9 = 9;
    public static byte TYPE_10 = 10;
    public static byte TYPE_11 = 11;
    public static byte TYPE_12 = 12;
    public static byte TYPE_13 = 13;
    public static byte TYPE_14 = 14;
    public static byte TYPE_15 = 15;

    public static byte KIND_0 = 0;
    public static byte KIND_1 = 1;
    public static byte KIND_2 = 2;
    public static byte KIND_3 = 3;
    public static byte KIND_4 = 4;
    public static byte KIND_5 = 5;
    public static byte KIND_6 = 6;
    public static byte KIND_7 = 7;
    public static byte KIND_8 = 8;
    public static byte KIND_9 = 9;
    public static byte KIND_10 = 10;
    public static byte KIND_11 = 11;
    public static byte KIND_12 = 12;
    public static byte KIND_13 = 13;
    public static byte KIND_14 = 14;
    public static byte KIND_15 = 15;
    public static byte KIND_16 = 16;
    public static byte KIND_17 = 17;
    public static byte KIND_18 = 18;
    public static byte KIND_19 = 19;
    public static byte KIND_20 = 20;
    public static byte KIND_21 = 21;
    public static byte KIND_22 = 22;
    public static byte KIND_23 = 23;
    public static byte KIND_24 = 24;
    public static byte KIND_31 = 31;

    public byte code;
    public short value;
    public int extra;
    private Byte type;

    public static void addCompleted(GestureInfo record) {
        completedEvents.add(record);
    }

    public static void addPending(GestureInfo record) {
        pendingEvents.add(record);
    }

    public static void clearCompleted() {
        completedEvents.clear();
    }

    public static void clearPending() {
        pendingEvents.clear();
    }

    // Builds a bit mask with one bit set for each kind supported by the given value.
    public static int computeMask(short value) {
        byte[] kinds;
        // Zero returns -1, which has every bit set, before any lookup.
        if (value != 0) {
            // For example, 10 sets bits 3, 4, 5, 6, 8, 9, 10, 16 and 24, giving 16844664.
            if (value == 10 || value == 11) {
                kinds = new byte[]{KIND_3, KIND_4, KIND_5, KIND_6, KIND_8, KIND_9, KIND_10, KIND_16, KIND_24};
            } else if (value == 51 || value == 83 || value == 97) {
                // For example, 51 gives 1 << 3 = 8.
                kinds = new byte[]{KIND_3};
            } else if (value == 139 || value == 148 || value == 189) {
                // Bits 1 to 10 give 2046.
                kinds = new byte[]{KIND_1, KIND_2, KIND_3, KIND_4, KIND_5, KIND_6, KIND_7, KIND_8, KIND_9, KIND_10};
            } else if (value != 90 && value != 91) {
                kinds = null;
            } else {
                kinds = new byte[]{KIND_3};
            }
        } else {
            return -1;
        }

        int bits = 0x00000000;
        if (kinds == null) return bits;
        for (byte b : kinds) {
            bits |= 1 << b;
        }
        return bits;
    }

    public static List<GestureInfo> getCompleted() {
        return completedEvents;
    }

    public static List<GestureInfo> getPending() {
        return pendingEvents;
    }

    public static void setCompleted(List<GestureInfo> list) {
        completedEvents = list;
    }

    public static void setPending(List<GestureInfo> list) {
        pendingEvents = list;
    }

    /**
     * extra is derived from the value, so a value of 0 stores -1.
     */
    public StatusRecord(byte publicStatus, short code) {
        this.code = publicStatus;
        this.value = code;
        this.extra = computeMask(code);
    }

    /**
     * extra is taken as given, with no mask computed.
     */
    public StatusRecord(byte publicStatus, short code, int funcStart) {
        this.code = publicStatus;
        this.value = code;
        this.extra = funcStart;
    }

    /**
     * The hex string must decode to at least 8 bytes, or the indexing below throws.
     */
    public StatusRecord(String hex) {
        byte[] data = ByteUtils.hexToBytes(hex);
        this.code = data[0];
        // Byte 1 is kept in this record and also goes into the shared static TYPE_0. The last record
        // parsed sets byte 1 for later encode() calls on records not built from hex.
        this.type = data[1];
        TYPE_0 = data[1];
        // encode writes the value's low byte at index 2 and its high byte at 3, so they are read
        // back here as high 3, low 2.
        this.value = ByteUtils.toShort(data[3], data[2]);
        this.extra = ByteUtils.toInt(new byte[]{data[4], data[5], data[6], data[7]});
    }

    public final String encode() {
        byte[] data = new byte[8];
        data[0] = this.code;
        // Records built by the other constructors have a null type and fall back to TYPE_0. For
        // example, after parsing a record whose byte 1 is 5, a new StatusRecord(code, value)
        // encodes 5 here.
        data[1] = this.type != null ? this.type : TYPE_0;
        data[2] = (byte) (this.value & 255);
        data[3] = (byte) ((this.value >> 8) & 255);
        data[4] = (byte) (this.extra & 255);
        data[5] = (byte) ((this.extra >> 8) & 255);
        data[6] = (byte) ((this.extra >> 16) & 255);
        data[7] = (byte) ((this.extra >> 24) & 255);
        return ByteUtils.bytesToHex(data);
    }

    public static List<StatusRecord> parseAll(String combined) {
        List<StatusRecord> statusRecordList = new ArrayList();
        // Each record takes 16 hex characters. Leftovers are ignored, so a 40-character string
        // gives 2 records and drops the last 8 characters. After the loop, TYPE_0 holds the last
        // record's type byte.
        int recordCount = combined.length() / 16;
        for (int i = 0; i < recordCount; i++) {
            statusRecordList.add(new StatusRecord(combined.substring(i * 16, (i + 1) * 16)));
        }
        return statusRecordList;
    }

}
