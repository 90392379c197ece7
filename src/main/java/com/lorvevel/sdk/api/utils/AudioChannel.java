package com.lorvevel.sdk.api.utils;

public enum AudioChannel {
    STEREO_LEFT(0),
    STEREO_RIGHT(1);

    private final int value;

    AudioChannel(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
