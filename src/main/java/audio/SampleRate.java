package audio;

/**
 * The sample rates an EQ can be computed for. The order matters: a rate's ordinal is its bit in the
 * sample-rate bitmask of the UI ext data, and getValue(), the rate's code in a coefficient block.
 */
public enum SampleRate {
    R8(8000),
    R16(16000),
    R32(32000),
    R441(44100),
    R48(48000),
    R882(88200),
    R96(96000);

    private final int hz;

    SampleRate(int hz) {
        this.hz = hz;
    }

    public int getSampleRateValue() {
        return hz;
    }

    public byte getValue() {
        return (byte) ordinal();
    }

    public static SampleRate valueOf(int ordinal) {
        return values()[ordinal];
    }
}
