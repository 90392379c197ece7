/*
 * Builds a packet whose payload is the target id as two little-endian bytes followed by the
 * content; id 0x1234 with 3 content bytes gives 34 12 and then those 3 bytes.
 */
package frames;

import app.packet.BasePacket;

public class IntPrefixedPacket extends BasePacket {
    public IntPrefixedPacket(int targetPacketId, byte[] packetContent) {
        super((byte) 90, 2561, null);

        byte[] framePayload = new byte[packetContent.length + 2];
        framePayload[0] = (byte) (targetPacketId & 0xFF);
        framePayload[1] = (byte) ((targetPacketId >> 8) & 0xFF);

        System.arraycopy(packetContent, 0, framePayload, 2, packetContent.length);

        super.setPayload(framePayload);
    }
}
