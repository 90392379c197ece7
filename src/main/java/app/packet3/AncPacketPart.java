/*
 * Serialises one part into a fixed 261-byte block: the index at offset 0, head from offset 1, body
 * from offset 5, and zeros after that. head must fit in 4 bytes and body in 256, or the copies
 * throw or overlap.
 */
package app.packet3;

public class AncPacketPart {
    public byte index;
    public byte[] head;
    public byte[] body;

    public AncPacketPart(byte index, byte[] head, byte[] body) {
        this.index = index;
        this.head = head;
        this.body = body;
    }

    public final byte[] toBytes() {
        byte[] data = new byte[261];
        data[0] = this.index;
        System.arraycopy(this.head, 0, data, 1, this.head.length);
        System.arraycopy(this.body, 0, data, 5, this.body.length);
        return data;
    }
}
