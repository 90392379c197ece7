package com.lorvevel.sdk.api.utils;

public enum DeviceRole {
    MASTER(0),
    TWS_MASTER(1),
    TWS_SLAVE(2);

    private final int value;

    DeviceRole(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
