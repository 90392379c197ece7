package com.lorvevel.sdk.api.message;

/** Public fields: the LE-audio parser and the plugin assign them directly. */
public class LorvevelLeAudioSubGroup {
    public int index;
    public byte[] codecId;
    public LorvevelCodecConfig codecConfig;
    public LorvevelLeAudioSubGroupBisInfo[] bisInfos;
}
