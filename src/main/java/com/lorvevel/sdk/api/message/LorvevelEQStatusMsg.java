package com.lorvevel.sdk.api.message;

import com.lorvevel.sdk.api.utils.LorvevelMessageID;

import java.util.List;

public class LorvevelEQStatusMsg extends LorvevelBaseMsg {
    public LorvevelEQStatusMsg(List<LorvevelEQSettings> content) {
        setMessageId(LorvevelMessageID.PEQ_INFO);
        setMsgContent(content);
    }
}
