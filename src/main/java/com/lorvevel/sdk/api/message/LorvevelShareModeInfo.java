package com.lorvevel.sdk.api.message;

/** Either the device's share-mode state byte (a get) or the outcome of a set. */
public class LorvevelShareModeInfo {
    public enum ShareModeState { STATE_SET_SUCCESS }

    public final byte state;
    public final ShareModeState setState;

    public LorvevelShareModeInfo(byte state) {
        this.state = state;
        this.setState = null;
    }

    public LorvevelShareModeInfo(ShareModeState setState) {
        this.state = 0;
        this.setState = setState;
    }
}
