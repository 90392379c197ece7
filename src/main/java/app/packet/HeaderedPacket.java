/*
 * Wraps another packet's 0x10-flagged frame, prefixed by two header bytes, as the payload of an
 * opcode 0x5A, command 0x0D01 packet.
 */
package app.packet;

import protocol.packet.PacketHeader;

public class HeaderedPacket extends BasePacket {
    public HeaderedPacket(PacketHeader header, BasePacket packet) {
        super((byte)0x5a, 0x0d01);
        byte[] encode = packet.encode((byte)0x10);
        byte[] dst = new byte[encode.length + 2];
        System.arraycopy(header.toBytes(), 0, dst, 0, 2);
        System.arraycopy(encode, 0, dst, 2, encode.length);
        this.setPayload(dst);
    }
}
