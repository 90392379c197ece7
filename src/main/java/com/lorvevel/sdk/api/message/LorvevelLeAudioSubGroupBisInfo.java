package com.lorvevel.sdk.api.message;

/** Public fields: the LE-audio parser and the plugin assign them directly. */
public class LorvevelLeAudioSubGroupBisInfo {
    public int index;
    public byte[] channelCodecData;
}
