package com.lorvevel.libNativePeq;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands for the native EQ-filter library libNativePeq, which no registry serves: a pure-Java
 * replacement that computes the filters for real. Each point is one biquad section, worked out with
 * the audio-EQ-cookbook formulas from frequency, gain (dB), Q and the sample rate: peak, low shelf,
 * high shelf, and second-order Butterworth low- and high-pass filters whose pass band has the gain.
 *
 * The coefficient block is this replacement's own layout (the headset stand-in reads the same): for
 * each section b0 b1 b2 a1 a2 of y[n] = b0 x[n] + b1 x[n-1] + b2 x[n-2] - a1 y[n-1] - a2 y[n-2],
 * each a signed 32-bit value scaled by 2^27, given as two shorts, low half first. getCofeCount is
 * the number of sections. The first argument of every call names an instance; each keeps its own
 * points and coefficients.
 */
public final class NativePeq {
    /** The fixed-point scale: 27 fraction bits, so coefficients must stay within (-16, 16). */
    public static final double SCALE = 1 << 27;

    private static final int PEAK = 0;
    private static final int LOW_SHELF = 1;
    private static final int HIGH_SHELF = 2;
    private static final int LOW_PASS = 3;
    private static final int HIGH_PASS = 4;

    private static final Map<Integer, NativePeq> instances = new HashMap<>();

    private double fs;
    /** Per point: kind, frequency, gain, Q; null for a point never set, which passes sound through. */
    private double[][] points;
    private double[][] coefs;

    private static synchronized NativePeq get(int id) {
        NativePeq peq = instances.get(id);
        if (peq == null) {
            peq = new NativePeq();
            instances.put(id, peq);
        }
        return peq;
    }

    /**
     * Starts a new filter of pointCount sections at sample rate fs (Hz). The last three arguments
     * are taken and not used by this replacement.
     */
    public static void setParam(int id, double fs, int pointCount, int arg3, int arg4, int arg5) {
        NativePeq peq = get(id);
        peq.fs = fs;
        peq.points = new double[pointCount][];
        peq.coefs = null;
    }

    /** kind 1: low-pass, kind 2: high-pass, each of Q 1/sqrt(2). */
    public static void setXpfPoint(int id, int index, double freq, double gain, int kind) {
        get(id).points[index] = new double[]{kind == 1 ? LOW_PASS : HIGH_PASS, freq, gain, Math.sqrt(0.5)};
    }

    public static void setPeqPoint(int id, int index, double freq, double gain, double q) {
        get(id).points[index] = new double[]{PEAK, freq, gain, q};
    }

    public static void setLsfPoint(int id, int index, double freq, double gain, double q) {
        get(id).points[index] = new double[]{LOW_SHELF, freq, gain, q};
    }

    public static void setHsfPoint(int id, int index, double freq, double gain, double q) {
        get(id).points[index] = new double[]{HIGH_SHELF, freq, gain, q};
    }

    /**
     * Computes every section. Returns 0, or -1 when a frequency is not between 0 and fs/2 or a Q is
     * not above 0, or -2 when a coefficient falls outside the fixed-point range.
     */
    public static int generateCofe(int id) {
        NativePeq peq = get(id);
        double[][] coefs = new double[peq.points.length][];
        for (int i = 0; i < coefs.length; i++) {
            double[] p = peq.points[i];
            if (p == null) {
                coefs[i] = new double[]{1, 0, 0, 0, 0};
                continue;
            }
            if (p[1] <= 0 || p[1] >= peq.fs / 2 || p[3] <= 0) {
                return -1;
            }
            coefs[i] = biquad((int) p[0], p[1] / peq.fs, p[2], p[3]);
            if (!inRange(coefs[i])) {
                return -2;
            }
        }
        peq.coefs = coefs;
        return 0;
    }

    /**
     * Applies an overall gain of gainDb to the filter, in its first section. Returns 0, -1 before
     * generateCofe or without sections, -2 when the result would leave the fixed-point range (the
     * coefficients then stay as they were).
     */
    public static int changeRescaleCofe(int id, double gainDb) {
        NativePeq peq = get(id);
        if (peq.coefs == null || peq.coefs.length == 0) {
            return -1;
        }
        double g = Math.pow(10, gainDb / 20);
        double[] first = peq.coefs[0].clone();
        for (int k = 0; k < 3; k++) {
            first[k] *= g;
        }
        if (!inRange(first)) {
            return -2;
        }
        peq.coefs[0] = first;
        return 0;
    }

    public static int getCofeCount(int id) {
        double[][] coefs = get(id).coefs;
        return coefs == null ? 0 : coefs.length;
    }

    public static short[] getCofeParam(int id) {
        double[][] coefs = get(id).coefs;
        short[] out = new short[coefs == null ? 0 : coefs.length * 10];
        for (int i = 0; i < out.length / 10; i++) {
            for (int k = 0; k < 5; k++) {
                int v = (int) Math.round(coefs[i][k] * SCALE);
                out[i * 10 + k * 2] = (short) v;
                out[i * 10 + k * 2 + 1] = (short) (v >> 16);
            }
        }
        return out;
    }

    /** b0 b1 b2 a1 a2, divided by a0; f is the frequency over the sample rate. */
    static double[] biquad(int kind, double f, double gainDb, double q) {
        double w = 2 * Math.PI * f;
        double cos = Math.cos(w);
        double alpha = Math.sin(w) / (2 * q);
        double a = Math.pow(10, gainDb / 40);
        double sq = 2 * Math.sqrt(a) * alpha;
        double g = a * a;
        double b0, b1, b2, a0, a1, a2;
        switch (kind) {
            case PEAK:
                b0 = 1 + alpha * a; b1 = -2 * cos; b2 = 1 - alpha * a;
                a0 = 1 + alpha / a; a1 = -2 * cos; a2 = 1 - alpha / a;
                break;
            case LOW_SHELF:
                b0 = a * ((a + 1) - (a - 1) * cos + sq); b1 = 2 * a * ((a - 1) - (a + 1) * cos);
                b2 = a * ((a + 1) - (a - 1) * cos - sq);
                a0 = (a + 1) + (a - 1) * cos + sq; a1 = -2 * ((a - 1) + (a + 1) * cos);
                a2 = (a + 1) + (a - 1) * cos - sq;
                break;
            case HIGH_SHELF:
                b0 = a * ((a + 1) + (a - 1) * cos + sq); b1 = -2 * a * ((a - 1) + (a + 1) * cos);
                b2 = a * ((a + 1) + (a - 1) * cos - sq);
                a0 = (a + 1) - (a - 1) * cos + sq; a1 = 2 * ((a - 1) - (a + 1) * cos);
                a2 = (a + 1) - (a - 1) * cos - sq;
                break;
            case LOW_PASS:
                b0 = g * (1 - cos) / 2; b1 = g * (1 - cos); b2 = b0;
                a0 = 1 + alpha; a1 = -2 * cos; a2 = 1 - alpha;
                break;
            default:
                b0 = g * (1 + cos) / 2; b1 = -g * (1 + cos); b2 = b0;
                a0 = 1 + alpha; a1 = -2 * cos; a2 = 1 - alpha;
                break;
        }
        return new double[]{b0 / a0, b1 / a0, b2 / a0, a1 / a0, a2 / a0};
    }

    private static boolean inRange(double[] c) {
        for (double v : c) {
            if (Math.abs(v) * SCALE >= Integer.MAX_VALUE) {
                return false;
            }
        }
        return true;
    }
}
