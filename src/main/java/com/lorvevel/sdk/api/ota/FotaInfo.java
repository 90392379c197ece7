package com.lorvevel.sdk.api.ota;

public class FotaInfo {
    public enum FlashSizeEnum { FLASH_2M, FLASH_4M }

    public final String leftVersion;
    public final String rightVersion;
    public final FlashSizeEnum flashSize;
    public final boolean rebootRequired;

    public FotaInfo(String leftVersion, String rightVersion) {
        this(leftVersion, rightVersion, null, false);
    }

    public FotaInfo(String leftVersion, String rightVersion, FlashSizeEnum flashSize, boolean rebootRequired) {
        this.leftVersion = leftVersion;
        this.rightVersion = rightVersion;
        this.flashSize = flashSize;
        this.rebootRequired = rebootRequired;
    }
}
