package lorvevel.peq.model;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The bands of an EQ and its overall gain (dB), as the app stores them in the device (UI data).
 * Bytes, little-endian: u8 band count, f32 gain, then per band u8 type, u8 enabled, f32 frequency,
 * f32 bandwidth, f32 gain.
 */
public class PeqBandSet {
    public List<EqPoint> points;
    public float gain;

    public PeqBandSet(EqPoint[] points) {
        this.points = new ArrayList<>(Arrays.asList(points));
    }

    public PeqBandSet(byte[] data) {
        ByteBuffer in = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        int count = in.get() & 0xFF;
        gain = in.getFloat();
        points = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            byte type = in.get();
            byte enabled = in.get();
            points.add(new EqPoint(type, in.getFloat(), in.getFloat(), in.getFloat(), enabled));
        }
    }

    public List<EqPoint> getPoints() {
        return points;
    }

    public List<EqPoint> getBands() {
        return points;
    }

    public void setGain(float gain) {
        this.gain = gain;
    }

    /** The overall gain in dB, which NativePeq.changeRescaleCofe applies to the filter. */
    public double getRescaleParam() {
        return gain;
    }

    public byte[] toBytes() {
        ByteBuffer out = ByteBuffer.allocate(5 + points.size() * 14).order(ByteOrder.LITTLE_ENDIAN);
        out.put((byte) points.size()).putFloat(gain);
        for (EqPoint p : points) {
            out.put(p.type).put(p.enabled).putFloat(p.freq).putFloat(p.bandwidth).putFloat(p.gain);
        }
        return out.array();
    }

    public String describe() {
        StringBuilder sb = new StringBuilder("gain " + gain);
        for (EqPoint p : points) {
            sb.append(String.format(" | type %d on %d f %.1f bw %.1f g %.1f", p.type, p.enabled, p.freq, p.bandwidth, p.gain));
        }
        return sb.toString();
    }
}
