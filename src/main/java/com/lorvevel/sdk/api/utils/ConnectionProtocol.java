package com.lorvevel.sdk.api.utils;

/** The values are bit flags: DeviceConnector ORs them together. */
public enum ConnectionProtocol {
    PROTOCOL_SPP(0x01),
    PROTOCOL_BLE(0x02),
    PROTOCOL_LEA(0x04);

    private final int value;

    ConnectionProtocol(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        return name();
    }
}
