package com.lorvevel.sdk.api.message;

public class LorvevelAdaptiveEqInfo {
    public final int leftIndex;
    public final int rightIndex;

    public LorvevelAdaptiveEqInfo(int leftIndex, int rightIndex) {
        this.leftIndex = leftIndex;
        this.rightIndex = rightIndex;
    }
}
