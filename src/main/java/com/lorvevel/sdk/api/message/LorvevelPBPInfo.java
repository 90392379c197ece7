package com.lorvevel.sdk.api.message;

/** Public fields: the LE-audio parser and the plugin assign them directly. */
public class LorvevelPBPInfo {
    public String name;
    public byte[] id;
    public boolean encrypted;
}
