package com.lorvevel.sdk.api.ota;

public class RofsInfo {
    public final String leftVersion;
    public final String rightVersion;

    public RofsInfo(String leftVersion, String rightVersion) {
        this.leftVersion = leftVersion;
        this.rightVersion = rightVersion;
    }
}
