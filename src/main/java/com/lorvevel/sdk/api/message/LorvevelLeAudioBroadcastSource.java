package com.lorvevel.sdk.api.message;

/** Public fields: the LE-audio parser and the plugin assign them directly. */
public class LorvevelLeAudioBroadcastSource {
    public int scanStatus;
    public int addrType;
    public byte[] addr;
    public String addrStr;
    public int advertisingSid;
    public int rssi;
    public LorvevelPBPInfo pbpInfo;

    public byte[] getAddr() { return addr; }
    public int getAddrType() { return addrType; }
    public int getAdvertisingSid() { return advertisingSid; }
}
