package com.lorvevel.sdk.api.ota;

public class FotaSettings {
    public enum FotaTypeEnum { Typical, SpecialUpgrade }

    public enum FotaTargetEnum { Single, Dual }

    public enum FotaModeEnum { Active, Background, Adaptive }

    private final FotaTypeEnum fotaType;
    private final FotaTargetEnum fotaTarget;
    private final String leftBinFilePath;
    private final String rightBinFilePath;
    private FotaModeEnum fotaMode = FotaModeEnum.Active;
    private int batteryLevelThrd;
    // The engines read the flash in chunks of this size; 0 would divide by zero in EraseStatusStage.
    private final int partialReadFlashLengthKB = 512;

    public FotaSettings(FotaTypeEnum fotaType, FotaTargetEnum fotaTarget, String leftBinFilePath, String rightBinFilePath) {
        this.fotaType = fotaType;
        this.fotaTarget = fotaTarget;
        this.leftBinFilePath = leftBinFilePath;
        this.rightBinFilePath = rightBinFilePath;
    }

    public FotaTypeEnum getFotaType() { return fotaType; }
    public FotaTargetEnum getFotaTarget() { return fotaTarget; }
    public String getLeftBinFilePath() { return leftBinFilePath; }
    public String getRightBinFilePath() { return rightBinFilePath; }

    public FotaModeEnum getFotaMode() { return fotaMode; }
    public void setFotaMode(FotaModeEnum fotaMode) { this.fotaMode = fotaMode; }

    /** Adaptive runs in the background too. */
    public boolean isBackgroundFOTA() { return fotaMode != FotaModeEnum.Active; }

    public int getBatteryLevelThrd() { return batteryLevelThrd; }
    public void setBatteryLevelThrd(int batteryLevelThrd) { this.batteryLevelThrd = batteryLevelThrd; }

    public int getPartialReadFlashLengthKB() { return partialReadFlashLengthKB; }
}
