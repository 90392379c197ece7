package com.lorvevel.sdk.api.message;

public class LorvevelMyBudsInfo {
    private int targetDeviceChannel;
    private int behavior;

    public void setTargetDeviceChannel(int targetDeviceChannel) { this.targetDeviceChannel = targetDeviceChannel; }
    public void setBehavior(int behavior) { this.behavior = behavior; }
    public int getTargetDeviceChannel() { return targetDeviceChannel; }
    public int getBehavior() { return behavior; }
}
