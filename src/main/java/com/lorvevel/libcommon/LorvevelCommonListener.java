package com.lorvevel.libcommon;

/**
 * Results of the reads LorvevelCommonMgr runs.
 */
public interface LorvevelCommonListener {
    void OnRespSuccess(String stageName);

    void onStopped(String stageName);

    void onResponseTimeout();

    void onNotifyReadChipName(boolean isSuccess, String chipName);

    /** disableMaa is the AWS mode byte of the device-type record, deviceType its type byte. */
    void onNotifyReadDeviceType(byte disableMaa, byte deviceType);

    void onNotifyReadDeviceRole(boolean isSuccess, byte deviceRole);

    void onNotifyReadNvdmVersion(boolean isSuccess, byte nvdmVersion);

    void onNotifyAvailableDstId(byte dstId, byte nvdmVersion);
}
