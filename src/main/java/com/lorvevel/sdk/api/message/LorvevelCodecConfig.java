package com.lorvevel.sdk.api.message;

/** Public fields: the LE-audio parser and the plugin assign them directly. */
public class LorvevelCodecConfig {
    public int samplingRate;
    public int frameSize;
    public int frameDuration;
}
