package com.lorvevel.sdk.api.message;

import com.lorvevel.sdk.api.utils.LorvevelMessageID;

public class LorvevelOTAInfoMsg extends LorvevelBaseMsg {
    public LorvevelOTAInfoMsg(LorvevelOTAInfo content) {
        setMessageId(LorvevelMessageID.FOTA_STATUS);
        setMsgContent(content);
    }
}
