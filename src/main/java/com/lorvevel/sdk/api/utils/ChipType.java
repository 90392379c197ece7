package com.lorvevel.sdk.api.utils;

/** getName() is the constant's name: PeqManager.setDeviceModel compares it with these names. */
public enum ChipType {
    UNKNOWN,
    AB155x,
    AB1562,
    AB1562E,
    AB1568,
    AB1568_V3,
    AB1565_DUAL,
    AB1565_DUAL_V3,
    AB1568_DUAL,
    AB1568_DUAL_V3,
    AB157x,
    AB157x_DUAL,
    AB158x,
    AB158x_DUAL;

    public String getName() {
        return name();
    }
}
