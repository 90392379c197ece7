/*
 * Holds a one-byte header plus payload and trailer arrays and packs them into a fixed 261-byte
 * frame, leaving unfilled bytes zero.
 */
package app.eq.defaults;

public class CommandFrame
{
    public byte header;
    public byte[] payload;
    public byte[] trailer;

    public CommandFrame(byte header, byte[] payload, byte[] trailer)
    {
        this.header = header;
        this.payload = payload;
        this.trailer = trailer;
    }

    public final byte[] toBytes()
    {
        byte[] frameBytes = new byte[261];
        frameBytes[0] = header;
        // The payload is copied from offset 1 and the trailer from offset 5, right after the
        // header byte.
        System.arraycopy(payload, 0, frameBytes, 1, payload.length);
        System.arraycopy(trailer, 0, frameBytes, 5, trailer.length);
        return frameBytes;
    }
}
