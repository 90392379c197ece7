package com.lorvevel.libcommon;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands each result of the common reads to every listener, keyed by tag; the first listener under
 * a tag is kept.
 */
public class LorvevelCommonListenerMgr {
    public ConcurrentHashMap<String, LorvevelCommonListener> listeners = new ConcurrentHashMap<>();

    public final void addListener(String tag, LorvevelCommonListener listener) {
        if (tag != null && listener != null) {
            listeners.putIfAbsent(tag, listener);
        }
    }

    public final void clearListeners() {
        listeners.clear();
    }

    public final void notifyRespSuccess(String stageName) {
        for (LorvevelCommonListener listener : listeners.values()) {
            listener.OnRespSuccess(stageName);
        }
    }

    public final void notifyStopped(String stageName) {
        for (LorvevelCommonListener listener : listeners.values()) {
            listener.onStopped(stageName);
        }
    }

    public final void notifyResponseTimeout() {
        for (LorvevelCommonListener listener : listeners.values()) {
            listener.onResponseTimeout();
        }
    }

    public final void notifyReadChipName(boolean isSuccess, String chipName) {
        for (LorvevelCommonListener listener : listeners.values()) {
            listener.onNotifyReadChipName(isSuccess, chipName);
        }
    }

    public final void notifyReadDeviceType(byte deviceType, byte awsMode) {
        for (LorvevelCommonListener listener : listeners.values()) {
            listener.onNotifyReadDeviceType(awsMode, deviceType);
        }
    }

    public final void notifyReadDeviceRole(boolean isSuccess, byte deviceRole) {
        for (LorvevelCommonListener listener : listeners.values()) {
            listener.onNotifyReadDeviceRole(isSuccess, deviceRole);
        }
    }

    public final void notifyReadNvdmVersion(boolean isSuccess, byte nvdmVersion) {
        for (LorvevelCommonListener listener : listeners.values()) {
            listener.onNotifyReadNvdmVersion(isSuccess, nvdmVersion);
        }
    }
}
