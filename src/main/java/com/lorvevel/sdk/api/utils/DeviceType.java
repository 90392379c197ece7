package com.lorvevel.sdk.api.utils;

public enum DeviceType {
    UNKNOWN,
    EARBUDS,
    HEADSET,
    SPEAKER,
    DONGLE;

    public String getName() {
        return name();
    }
}
