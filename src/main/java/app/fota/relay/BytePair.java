/*
 * Holds two public bytes; toBytes returns them as a new array, b1 first.
 */
package app.fota.relay;

public class BytePair {
    public byte b1;
    public byte b2;

    public BytePair(byte b1, byte b2) {
        this.b1 = b1;
        this.b2 = b2;
    }

    public final byte[] toBytes() {
        return new byte[]{b1, b2};
    }
}
