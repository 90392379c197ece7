/*
 * Two-byte header that toBytes serializes as major, then minor.
 */
package protocol.packet;

public class PacketHeader {
    public byte major;
    public byte minor;

    public final byte[] toBytes() {
        return new byte[]{major, minor};
    }
}
