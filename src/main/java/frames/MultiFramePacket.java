/*
 * Packs a type byte, a count byte and count frames of 261 bytes each into one payload, and tags
 * the packet with the first frame's head.
 */
package frames;

import app.packet3.AncPacketPart;

import app.packet.BasePacket;

public class MultiFramePacket extends BasePacket{
    public byte type;
    public byte count;
    public AncPacketPart[] frames;



    public MultiFramePacket(byte type, byte count, AncPacketPart[] frames){
        super((byte) 90, 1026);
        this.type = type;
        this.count = count;
        this.frames = frames;

        // two header bytes followed by 261 bytes per frame
        int resultFrameLength = this.count * 261 + 2;

        byte[] data = new byte[resultFrameLength];
        int reuseIndex = 2;

        data[0] = this.type;
        data[1] = this.count;

        for (int i=0; i<this.count; i++){
            // Frame i starts at offset 2+i*261, so frame 2 starts at 524; each toBytes result
            // needs at least 261 bytes, or arraycopy throws.
            System.arraycopy(this.frames[i].toBytes(), 0, data, reuseIndex+i*261, 261);
        }

        this.setPayload(data);
        this.setTag(this.frames[0].head);
    }
}
