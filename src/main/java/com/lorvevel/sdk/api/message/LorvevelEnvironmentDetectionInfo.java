package com.lorvevel.sdk.api.message;

/** leftValue is always the left earbud's, rightValue the right one's: the callers order them by role. */
public class LorvevelEnvironmentDetectionInfo {
    public final int type;
    public final double leftLevel;
    public final double rightLevel;
    public final int leftValue;
    public final int rightValue;

    public LorvevelEnvironmentDetectionInfo(int type, double leftLevel, double rightLevel, int leftValue, int rightValue) {
        this.type = type;
        this.leftLevel = leftLevel;
        this.rightLevel = rightLevel;
        this.leftValue = leftValue;
        this.rightValue = rightValue;
    }
}
