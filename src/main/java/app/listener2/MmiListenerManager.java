package app.listener2;

import app.role.Role;
import util.ByteUtils;
import gesture.GestureInfo;
import com.lorvevel.liblogger.LorvevelLogger;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fans each event out to every registered listener. Iteration over the ConcurrentHashMap is weakly
 * consistent: registering or unregistering during a notify does not throw, but a listener added
 * mid-loop may miss that event, and call order is unspecified.
 */
public class MmiListenerManager {
    public ConcurrentHashMap<String, MmiListener> listeners;
    public LorvevelLogger logger;

    public MmiListenerManager() {
        this.logger = LorvevelLogger.getInstance();
        this.listeners = new ConcurrentHashMap<String, MmiListener>();
    }

    public final void notifyData(int type, Object data) {
        // An exception thrown by a listener leaves this loop, so the remaining listeners do not
        // receive the event.
        for (MmiListener mmiListener : listeners.values()) {
            if (mmiListener != null) {
                mmiListener.onDataReceived(type, data);
            }
        }
    }

    public final void notifyResult(int type, int result) {
        for (MmiListener mmiListener : listeners.values()) {
            if (mmiListener != null) {
                mmiListener.onResult(type, result);
            }
        }
    }

    public final void notifyResponseSuccess(String s) {
        for (MmiListener mmiListener : listeners.values()) {
            if (mmiListener != null) {
                mmiListener.OnRespSuccess(s);
            }
        }
    }

    /**
     * Every listener receives the same array, so changes one listener makes are seen by the next.
     */
    public final void notifyBytes(byte[] bytes) {
        for (MmiListener mmiListener : listeners.values()) {
            if (mmiListener != null) {
                mmiListener.onBytes(bytes);
            }
        }
    }

    public final void notifyResponseTimeout() {
        for (MmiListener mmiListener : listeners.values()) {
            if (mmiListener != null) {
                mmiListener.onResponseTimeout();
            }
        }
    }

    public final void notifyStopped(String s) {
        for (MmiListener mmiListener : listeners.values()) {
            if (mmiListener != null) {
                mmiListener.onStopped(s);
            }
        }
    }

    /**
     * The null guard matters because ConcurrentHashMap.remove throws on a null key.
     */
    public final synchronized void unregisterListener(String key) {
        if (key == null) return;
        listeners.remove(key);
    }

    /**
     * The first listener registered under a key is kept; a later one with the same key is silently
     * dropped rather than replacing it. ConcurrentHashMap rejects null keys and values, hence the
     * guard.
     */
    public final synchronized void registerListener(String key, MmiListener listener) {
        if (key == null || listener == null) return;
        // Synchronized with unregisterListener so this check and the put happen together; the
        // notify methods are not synchronized and may run meanwhile.
        if (listeners.containsKey(key)) return;
        listeners.put(key, listener);
    }

    public final void notifyDataWithDevice(byte id, byte event, byte[] data, Role role) {
        for (MmiListener mmiListener : listeners.values()) {
            if (mmiListener != null) {
                mmiListener.onDataWithDevice(id, event, data, role);
            }
        }
    }

    public final void notifyStateChanged(byte state) {
        for (MmiListener mmiListener : listeners.values()) {
            if (mmiListener != null) {
                mmiListener.onStateChanged(state);
            }
        }
    }

    public final void notifyPairStatus(byte id, byte status) {
        for (MmiListener mmiListener : listeners.values()) {
            if (mmiListener != null) {
                mmiListener.onPairStatus(id, status);
            }
        }
    }

    public final void notifyStatusUpdate(byte status) {
        for (MmiListener mmiListener : listeners.values()) {
            if (mmiListener != null) {
                mmiListener.onStatusUpdate(status);
            }
        }
    }

    public final void notifyValueReceived(byte id, short value) {
        for (MmiListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onValueReceived(id, value);
            }
        }
    }

    public final void notifyDeviceEvent(byte deviceId) {
        for (MmiListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onDeviceEvent(deviceId);
            }
        }
    }

    public final void notifyMultiFlagStatus(byte id, boolean flag, boolean nearby, String event) {
        for (MmiListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onMultiFlagStatus(id, flag, nearby, event);
            }
        }
    }

    /**
     * role is read only inside the loop, so a null role fails only when a listener is present;
     * getId is called once per listener.
     */
    public final void notifyNamed(Role role, String info) {
        for (MmiListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onNamed(role.getId(), info);
            }
        }
    }

    public final void notifyRequestState(byte state) {
        for (MmiListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onRequestState(state);
            }
        }
    }

    // A type of 0 is reported as true.
    public final void notifyFlagUpdated(byte id, byte type) {
        for (MmiListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onFlagUpdated(id, type == 0);
            }
        }
    }

    public final void notifyToggleChanged(boolean status) {
        for (MmiListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onToggleChanged(status);
            }
        }
    }

    public final void notifyHistoryList(byte id, boolean status, List<GestureInfo> dataList) {
        for (MmiListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onHistoryList(id, status, dataList);
            }
        }
    }

    /**
     * Same mapping as notifyFlagUpdated: type 0 becomes true, anything else false.
     */
    public final void notifyFlagChanged(byte id, byte type) {
        for (MmiListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onFlagChanged(id, type == 0);
            }
        }
    }

    public final void notifyShortEvent(short event) {
        for (MmiListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onShortEvent(event);
            }
        }
    }

    /**
     * Here id arrives as the event argument of onToggleStatus, and type 0 becomes status true.
     */
    public final void notifyToggleStatus(byte id, byte type) {
        for (MmiListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onToggleStatus(id, type == 0);
            }
        }
    }

    public final void notifyShortNotify(short value) {
        for (MmiListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onShortNotify(value);
            }
        }
    }

    /**
     * Like notifyBytes, the array is shared by all listeners.
     */
    public final void notifyBytesReceived(byte[] bytes) {
        for (MmiListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onBytesReceived(bytes);
            }
        }
    }

    /**
     * Same null-role behaviour as notifyNamed.
     */
    public final void notifyAddressInfo(Role role, String name, String address) {
        for (MmiListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onAddressInfo(role.getId(), name, address);
            }
        }
    }

    public final void notifyStatusWithFlag(byte id, boolean status, byte flag) {
        for (MmiListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onStatusWithFlag(id, status, flag);
            }
        }
    }

    public final void notifyStatusChanged(byte id) {
        for (MmiListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onStatusChanged(id);
            }
        }
    }

    public final void notifyLinkDeviceStatus(byte oldStatus, byte newStatus, byte[] oldBytes, byte[] newBytes) {
        // The log line is built even when no listener is registered.
        logger.d("LorvevelMmiListenerMgr", "notifyLinkDeviceStatus: oldStatus= " + ByteUtils.byteToHexString(oldStatus) + ", newStatus= " + ByteUtils.byteToHexString(newStatus));
        for (MmiListener mmiListener : this.listeners.values()) {
            if (mmiListener != null) {
                mmiListener.onLinkDeviceStatusChanged(oldStatus, newStatus, oldBytes, newBytes);
            }
        }
    }

    /**
     * count is passed on unchanged and is not checked against the size of dataList.
     */
    public final void notifyLinkHistory(int count, List<byte[]> dataList) {
        logger.d("LorvevelMmiListenerMgr", "notifyLinkHistory: count= " + count);
        for (MmiListener mmiListener : this.listeners.values()) {
            if (mmiListener != null) {
                mmiListener.onLinkHistory(count, dataList);
            }
        }
    }

    public final void notifySwitchState(boolean enable) {
        for (MmiListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onSwitchStateChanged(enable);
            }
        }
    }

    public final void notifyPairingModeState(byte state) {
        logger.d("LorvevelMmiListenerMgr", "notifyPairingModeState: state= " + ByteUtils.byteToHexString(state));
        for (MmiListener mmiListener : this.listeners.values()) {
            if (mmiListener != null) {
                mmiListener.onPairingModeState(state);
            }
        }
    }

    public final void notifyAvailabilityChanged(boolean state) {
        for (MmiListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onAvailabilityChanged(state);
            }
        }
    }

    public final void notifyShareModeSet(byte status) {
        logger.d("LorvevelMmiListenerMgr", "notifySetShareModeStatus: status= " + ByteUtils.byteToHexString(status));
        for (MmiListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onShareModeSet(status);
            }
        }
    }

    public final void notifyShareModeState(byte state) {
        logger.d("LorvevelMmiListenerMgr", "notifyShareModeState: state= " + ByteUtils.byteToHexString(state));
        for (MmiListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onShareModeState(state);
            }
        }
    }


}
