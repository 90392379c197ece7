package com.lorvevel.sdk.api.message;

/**
 * The device's audio feature capability bytes. GetAudioFeatureCapabilityStage asks with only bit 0
 * of byte 1 set; that bit is read as ANC sync mode, the one feature the code checks.
 */
public class LorvevelFeatureCapabilities {
    private final byte[] capabilities;

    public LorvevelFeatureCapabilities(byte[] capabilities) {
        this.capabilities = capabilities;
    }

    public boolean isAncSyncModeSupport() {
        return capabilities.length > 1 && (capabilities[1] & 0x01) != 0;
    }
}
