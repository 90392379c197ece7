package com.lorvevel.sdk.api.utils;

/**
 * Module ids of the device's notifications as the managers report them. ANC is module 5, the
 * adaptive-EQ modules are 0x15 and 0x18 (their 0x0901 get stages), the partner-present status is
 * 104 (app.listener.MmiManager.setPeer), the app-common notifications are module + 200 (touch is
 * module 0, advanced pass-through module 8), lorvevel.anc.AncManager sends 300-303, and unknown
 * notifications come as -1. The three battery ids are not fixed by the code.
 */
public enum LorvevelNotifyModuleId {
    NOTIFY_UNKNOWN(-1),
    NOTIFY_ANC_STATUS(5),
    NOTIFY_ADAPTIVE_EQ_INDEX(0x15),
    NOTIFY_ADAPTIVE_EQ_DETECTION_RUNTIME_STATUS(0x18),
    NOTIFY_AGENT_BATTERY(101),
    NOTIFY_PARTNER_BATTERY(102),
    NOTIFY_BOX_BATTERY(103),
    NOTIFY_AWS_STATE(104),
    NOTIFY_TOUCH_STATE(200),
    NOTIFY_ADVANCED_PASSTHROUGH(208),
    NOTIFY_ENVIRONMENT_DETECTION_INFO(300),
    NOTIFY_WIND_INFO(301),
    NOTIFY_ENVIRONMENT_DETECTION_STATUS(302),
    NOTIFY_WIND_DETECTION_STATUS(303);

    private final int value;

    LorvevelNotifyModuleId(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
