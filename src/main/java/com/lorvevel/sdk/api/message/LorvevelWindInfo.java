package com.lorvevel.sdk.api.message;

public class LorvevelWindInfo {
    public final double strength;
    public final byte direction;

    public LorvevelWindInfo(double strength, byte direction) {
        this.strength = strength;
        this.direction = direction;
    }
}
