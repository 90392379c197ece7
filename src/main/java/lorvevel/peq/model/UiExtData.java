package lorvevel.peq.model;

import util.ByteUtils;

/**
 * What the app keeps with a custom EQ besides its bands. Stored as 18 bytes, little-endian:
 * i32 category id, i32 index, i32 sample rate (Hz, or a bitmask of SampleRate ordinals when below
 * 8000), u16 band count, i32 gain (dB) times 100.
 */
public class UiExtData {
    public int categoryId;
    public int index;
    public int sampleRate;
    public short bandCount;
    public double gain;

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public short getBandCount() {
        return bandCount;
    }

    public void setBandCount(short bandCount) {
        this.bandCount = bandCount;
    }

    public double getGain() {
        return gain;
    }

    public void setGain(double gain) {
        this.gain = gain;
    }

    public byte[] toBytes() {
        byte[] out = new byte[18];
        System.arraycopy(ByteUtils.intToBytes(categoryId), 0, out, 0, 4);
        System.arraycopy(ByteUtils.intToBytes(index), 0, out, 4, 4);
        System.arraycopy(ByteUtils.intToBytes(sampleRate), 0, out, 8, 4);
        System.arraycopy(ByteUtils.shortToBytes(bandCount), 0, out, 12, 2);
        System.arraycopy(ByteUtils.intToBytes((int) Math.round(gain * 100)), 0, out, 14, 4);
        return out;
    }
}
