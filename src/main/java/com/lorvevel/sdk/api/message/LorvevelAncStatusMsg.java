package com.lorvevel.sdk.api.message;

import com.lorvevel.sdk.api.utils.LorvevelMessageID;

import java.util.List;

public class LorvevelAncStatusMsg extends LorvevelBaseMsg {
    public LorvevelAncStatusMsg(List<LorvevelAncSettings> content) {
        setMessageId(LorvevelMessageID.ANC_STATUS);
        setMsgContent(content);
    }
}
