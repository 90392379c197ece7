package com.lorvevel.sdk.api.ota;

import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.utils.FotaStatus;

public interface LorvevelFOTAControl {
    interface LorvevelFOTAStatusListener {
        void onFotaProgressChanged(int progress);

        void onFotaStatusChanged(FotaStatus status);
    }

    FotaInfo requestDFUInfo();

    FotaInfo requestDFUInfo(FotaSettings.FotaTargetEnum target);

    RofsInfo requestROFSVersion(FotaSettings.FotaTargetEnum target);

    boolean startDataTransfer(FotaSettings settings, LorvevelFOTAStatusListener listener);

    boolean stopDataTransfer();

    boolean applyNewFirmware(int batteryThreshold);

    void registerOTAStatusListener(LorvevelFOTAStatusListener listener);

    void unregisterOTAStatusListener(LorvevelFOTAStatusListener listener);

    int getCurrentProgress();

    FotaStatus getOTAStatus();

    LorvevelDevice getDevice();

    void destroy();

    void preTransferInit();

    void postTransferCleanup();
}
