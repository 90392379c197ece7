/*
 * Reads fields at fixed offsets of a raw command packet: type at byte 1, a 16-bit id from bytes 4
 * and 5, a code at byte 6, and the payload from byte 8.
 */
package protocol.packet;

import java.util.Arrays;

import util.ByteUtils;

public class PacketParser {

    /**
     * Bytes 5 and 4 form the race id, with byte 5 passed first. Arrays shorter than 6 give 0.
     */
    public static int getRaceId(byte[] commandPacket) {
        if (commandPacket.length >= 6) {
            return ByteUtils.bytesToU16(commandPacket[5], commandPacket[4]);
        }
        return 0;
    }

    public static byte getRaceType(byte[] commandPacket) {
        return commandPacket[1];
    }

    /**
     * Throws if the array is shorter than 8; exactly 8 bytes gives an empty payload.
     */
    public static byte[] getPayload(byte[] commandPacket) {
        return Arrays.copyOfRange(commandPacket, 8, commandPacket.length);
    }

    /**
     * FIDs 2304 and 2305 read the flag at byte 8, the first payload byte; all others read byte 6,
     * the same byte as getCode.
     */
    public static byte getFlagByte(int FID, byte[] commandPacket) {
        return (FID == 2304 || FID == 2305) ? commandPacket[8] : commandPacket[6];
    }

    public static byte getCode(byte[] commandPacket) {
        return commandPacket[6];
    }
}
