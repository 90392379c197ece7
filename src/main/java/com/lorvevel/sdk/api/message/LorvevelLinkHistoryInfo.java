package com.lorvevel.sdk.api.message;

import java.util.List;

public class LorvevelLinkHistoryInfo {
    public final List<LorvevelLinkDeviceStatus> devices;

    public LorvevelLinkHistoryInfo(List<LorvevelLinkDeviceStatus> devices) {
        this.devices = devices;
    }
}
