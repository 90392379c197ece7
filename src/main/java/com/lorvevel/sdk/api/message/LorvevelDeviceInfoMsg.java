package com.lorvevel.sdk.api.message;

import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;

import java.util.List;

public class LorvevelDeviceInfoMsg extends LorvevelBaseMsg {
    public LorvevelDeviceInfoMsg(List<LorvevelDevice> content) {
        setMessageId(LorvevelMessageID.DEVICE_INFO);
        setMsgContent(content);
    }
}
