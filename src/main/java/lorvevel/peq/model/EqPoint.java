package lorvevel.peq.model;

/**
 * One EQ band. Types: 0 high-pass, 1 low-pass, 2 peak, 3 low shelf, 4 high shelf. The band keeps
 * its bandwidth in Hz; its Q is the frequency over the bandwidth.
 */
public class EqPoint {
    public byte type;
    public float freq;
    public float bandwidth;
    public float gain;
    public byte enabled;

    public EqPoint(byte type, float freq, float bandwidth, float gain, byte enabled) {
        this.type = type;
        this.freq = freq;
        this.bandwidth = bandwidth;
        this.gain = gain;
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled != 0;
    }

    public byte getType() {
        return type;
    }

    public byte getBandType() {
        return type;
    }

    public float getFreq() {
        return freq;
    }

    public float getFrequency() {
        return freq;
    }

    public float getGain() {
        return gain;
    }

    public float getBandwidth() {
        return bandwidth;
    }

    public float getQ() {
        return freq / bandwidth;
    }

    public float getQValue() {
        return getQ();
    }
}
