/*
 * Packs several parts into one payload for command 0x0402. The payload holds type and partCount,
 * then each part's 261-byte block in order, so three parts give 3*261+2 = 785 bytes. parts must
 * hold at least partCount entries. The packet header is taken from the first part's head, so parts
 * cannot be empty.
 */
package app.packet3;

import app.packet.BasePacket;

public class MultiPartAncPacket extends BasePacket {
    public byte type;
    public byte partCount;
    public AncPacketPart[] parts;

    public MultiPartAncPacket(byte type, byte partCount, AncPacketPart[] parts) {
        super((byte) (0xff & 0x5a), 0x0402);
        this.type = type;
        this.partCount = partCount;
        this.parts = parts;

        byte[] data = new byte[partCount*261+2];
        data[0] = type;
        data[1] = partCount;
        for (int i=0; i<this.partCount; i++) {
            byte[] partByte = this.parts[i].toBytes();
            System.arraycopy(partByte, 0, data, i*261+2, 261);
        }
        setPayload(data);
        setHeader(this.parts[0].head);
    }
}
