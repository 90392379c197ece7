package com.lorvevel.libNativeAnc158x;

/**
 * Stand-in for the native ANC response library of the AB158x chips. Plain stand-in that lets the
 * code run: the three response curves it gives are all zero, one point per input value.
 */
public class NativeAnc158x {
    public static Object[] getParallelFFResponse(byte[] coef, double[] input, double constant) {
        return new Object[]{new double[input.length], new double[input.length], new double[input.length]};
    }
}
