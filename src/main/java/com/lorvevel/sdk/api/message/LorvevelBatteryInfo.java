package com.lorvevel.sdk.api.message;

/** A level of -1 marks a side the report does not carry. */
public class LorvevelBatteryInfo {
    private int masterLevel;
    private int slaveLevel;
    private int boxLevel;

    public int getMasterLevel() { return masterLevel; }
    public void setMasterLevel(int masterLevel) { this.masterLevel = masterLevel; }

    public int getSlaveLevel() { return slaveLevel; }
    public void setSlaveLevel(int slaveLevel) { this.slaveLevel = slaveLevel; }

    public void setBoxLevel(int boxLevel) { this.boxLevel = boxLevel; }
}
