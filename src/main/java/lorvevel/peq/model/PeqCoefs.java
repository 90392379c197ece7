package lorvevel.peq.model;

import util.ByteUtils;

/**
 * The filter coefficients for one sample rate. Block: rate code, 0, section count (LE), then the
 * coefficient bytes (NativePeq's layout, 20 bytes a section).
 */
public class PeqCoefs {
    public byte rate;
    public short count;
    public byte[] coefs;

    public PeqCoefs(byte rate, short count, byte[] coefs) {
        this.rate = rate;
        this.count = count;
        this.coefs = coefs;
    }

    public byte[] toBytes() {
        byte[] out = new byte[4 + coefs.length];
        out[0] = rate;
        System.arraycopy(ByteUtils.shortToBytes(count), 0, out, 2, 2);
        System.arraycopy(coefs, 0, out, 4, coefs.length);
        return out;
    }
}
