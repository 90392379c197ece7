package com.lorvevel.sdk.api.utils;

/**
 * Ids of the 0x2C86 device-operation notifications (bytes 6-7). The code does not fix them; they
 * are taken from the sub-commands SetDeviceLinkRequest (0x0002) and SetPairingMode (0x0003) send.
 */
public enum LorvevelDeviceOperationNotifyType {
    NOTIFY_DEVICE_LINK_STATUS(0x0002),
    NOTIFY_PAIRING_MODE_STATE(0x0003);

    private final int value;

    LorvevelDeviceOperationNotifyType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
