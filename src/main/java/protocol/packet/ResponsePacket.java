/*
 * Builds a BasePacket with values 90 and 3329. Its payload is the two header bytes followed by the
 * source packet's payload, so a 3-byte source payload gives 5 bytes.
 */
package protocol.packet;

import app.packet.BasePacket;

public class ResponsePacket extends BasePacket {
    public ResponsePacket(PacketHeader header, BasePacket packet) {
        super((byte) 90, 3329);

        byte[] packetPayload = packet.getPayload();
        byte[] buffer = new byte[packetPayload.length + 2];
        System.arraycopy(header.toBytes(), 0, buffer, 0, 2);
        System.arraycopy(packetPayload, 0, buffer, 2, packetPayload.length);
        setPayload(buffer);
    }
}
