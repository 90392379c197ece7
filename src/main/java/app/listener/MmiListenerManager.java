/*
 * Sends device events to every listener held in a tag-keyed ConcurrentHashMap. Callers register
 * with addListener; then each notify method walks listeners.values() on the calling thread and
 * calls the matching MmiListener callback on each non-null entry. Several notify methods turn a
 * raw status byte into a boolean that is true only for 0, and a few log through the shared logger
 * before dispatching. addListener and clearListeners lock on the manager, but the notify loops
 * take no lock. A listener that throws ends the loop, so the remaining listeners miss that event.
 */
package app.listener;

import com.lorvevel.liblogger.LorvevelLogger;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import util.ByteUtils;
import gesture.GestureInfo;
import app.role.Role;

/**
 * MmiListenerManager is responsible for managing MMI listeners and providing
 * methods to notify them of various events related to the MMI functionality.
 *
 * It maintains a ConcurrentHashMap of listeners identified by tags and
 * provides methods to add, clear, and notify listeners.
 */
public class MmiListenerManager {
    /**
     * Obtained once per manager from getInstance. Every log call in this class uses the tag
     * LorvevelMmiListenerMgr.
     */
    public LorvevelLogger logger = LorvevelLogger.getInstance();
    /**
     * A ConcurrentHashMap to store listeners with their associated tags.
     * The key is the tag, and the value is the MmiListener instance.
     *
     * Using ConcurrentHashMap to allow concurrent access from multiple threads
     */
    public ConcurrentHashMap<String, MmiListener> listeners = new ConcurrentHashMap<>();

    public final void notifySetAncPassThruPureGainOnly(short value) {
        for (MmiListener listener : this.listeners.values()) {
            // ConcurrentHashMap does not keep insertion order, so listeners must not rely on being
            // called in the order they were registered.
            if (listener != null) {
                listener.onSetAncPassThruPureGainOnly(value);
            }
        }
    }

    public final void notifyDeviceName(byte role, boolean status, boolean isDefault, String name) {
        for (MmiListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onDeviceName(role, status, isDefault, name);
            }
        }
    }

    public final void notifyGetPassThruGain(short level) {
        for (MmiListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onGetPassThruGain(level);
            }
        }
    }

    /**
     * A status of 0 becomes true and any other byte becomes false. For example, status 0x01 gives
     * onReloadNv(role, false).
     */
    public final void notifyReloadNv(byte role, byte status) {
        for (MmiListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onReloadNv(role, status==0);
            }
        }
    }

    /**
     * Same rule: true only when status is 0.
     */
    public final void notifySetKeyMap(byte role, byte status) {
        for (MmiListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onSetKeyMap(role, status==0);
            }
        }
    }

    /**
     * Same rule: true only when status is 0.
     */
    public final void notifySetVaIndex(byte role, byte status) {
        for (MmiListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onSetVaIndex(role, status==0);
            }
        }
    }

    public final void notifyAncStatusWithMode(byte filter, short gain, byte mode) {
        for (MmiListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onAncStatusWithMode(filter, gain, mode);
            }
        }
    }

    public final void notifyObjectEvent(int eventId, Object data) {
        for (MmiListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onObjectEvent(eventId, data);
            }
        }
    }

    public final void notifyAncTurnOff(byte status) {
        for (MmiListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onAncTurnOff(status);
            }
        }
    }

    public final void notifyPartnerExistence(boolean state) {
        for (MmiListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onPartnerIsExisting(state);
            }
        }
    }

    public final void notifyAgentChannel(boolean flag) {
        for (MmiListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onAgentIsRight(flag);
            }
        }
    }

    /**
     * Unlike notifySetVaIndex, status arrives here already as a boolean and is passed on
     * unchanged.
     */
    public final void notifyGetVaIndex(byte role, boolean status, byte index) {
        for (MmiListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onGetVaIndex(role, status, index);
            }
        }
    }

    public final void notifyGameModeStateChanged(boolean status) {
        for (MmiListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onGameModeStateChanged(status);
            }
        }
    }

    public final void notifyGameModeState(byte value) {
        for (MmiListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onGameModeState(value);
            }
        }
    }

    public final void notifyAncStatus(byte status, short value) {
        for (MmiListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onAncStatus(status, value);
            }
        }
    }

    /**
     * role.getId() runs inside the loop, so a null role throws NullPointerException at the first
     * non-null listener. With no listeners registered, nothing throws.
     */
    public final void notifyFwVersion(Role role, String version) {
        for (MmiListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onFwVersion(role.getId(), version);
            }
        }
    }

    /**
     * As in notifyFwVersion, only the role's byte id reaches the listener.
     */
    public final void notifyFwInfo(Role role, String holdId, String executeId) {
        for (MmiListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onFwInfo(role.getId(), holdId, executeId);
            }
        }
    }

    public final void notifyAncState(byte code) {
        for (MmiListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onAncState(code);
            }
        }
    }

    public final void notifySetAncPassThruGain(short reading) {
        for (MmiListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onSetAncPassThruGain(reading);
            }
        }
    }

    /**
     * Logs the status in hex, then passes it to onAutoPlayPauseStatus.
     */
    public final void notifyIrOnOff(byte status) {
        this.logger.d("LorvevelMmiListenerMgr", "notifyIrOnOff: " + ByteUtils.byteToHex(status));
        for (MmiListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onAutoPlayPauseStatus(status);
            }
        }
    }

    /**
     * Logs both values, then passes them on unchanged.
     */
    public final void notifyRhoDone(boolean success, int agentChannel) {
        this.logger.d("LorvevelMmiListenerMgr", "notifyRhoDone: status= " + success + ", agentChannel= " + agentChannel);
        for (MmiListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onRhoDone(success, agentChannel);
            }
        }
    }

    /**
     * The mode byte becomes the portId argument of onModeChanged.
     */
    public final void notifyAudioPath(byte mode) {
        for (MmiListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onModeChanged(mode);
            }
        }
    }

    /**
     * True only when status is 0. For example, status 0x02 gives onRoleResult(role, false).
     */
    public final void notifyRoleResult(byte role, byte status) {
        for (MmiListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onRoleResult(role, status==0);
            }
        }
    }

    public final void notifyGetKeyMap(byte role, boolean status, List<GestureInfo> gestures) {
        for (MmiListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onGetKeyMap(role, status, gestures);
            }
        }
    }

    public final void notifyAncTurnOn(byte state) {
        for (MmiListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onAncTurnOn(state);
            }
        }
    }

    public final void notifyBattery(byte role, byte level) {
        for (MmiListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onBattery(role, level);
            }
        }
    }

    /**
     * The whole payload is logged in hex before dispatch. Every listener gets the same array
     * reference, so a listener that changes the array changes what later listeners see.
     */
    public final void notifyCustomResp(byte[] data) {
        this.logger.d("LorvevelMmiListenerMgr", "notifyCustomResp: " + ByteUtils.bytesToHex(data));
        for (MmiListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onCustomCmdResp(data);
            }
        }
    }

    /**
     * Passes the Role object itself, not its byte id as the firmware notifications do.
     */
    public final void notifyLeakageDetectionStatus(byte responseId, byte status, byte[] extraData, Role role) {
        for (MmiListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onLeakageDetectionStatus(responseId, status, extraData, role);
            }
        }
    }

    /**
     * Notify all listeners of a response timeout event.
     */
    public final void notifyResponseTimeout() {
        for (MmiListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onResponseTimeout();
            }
        }
    }

    /**
     * Notify all listeners of an integer pair with left and right values.
     *
     * @param left The left integer value.
     * @param right The right integer value.
     */
    public final void notifyDeviceStatus(int left, int right) {
        // left and right become onPairInt's module and value. For example, notifyDeviceStatus(1,
        // 2) calls onPairInt(1, 2).
        for (MmiListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onPairInt(left, right);
            }
        }
    }

    /**
     * Log the stop and notify all listeners of it.
     *
     * @param reason The reason for stopping.
     */
    public final void notifyStopped(String reason) {
        // Logs first, so the stop reason is recorded even when no listener is registered.
        this.logger.d("LorvevelMmiListenerMgr", "onStopped: " + reason);
        for (MmiListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onStopped(reason);
            }
        }
    }

    /**
     * Notify all listeners of a success response.
     *
     * @param cmd The string passed on to the listeners.
     */
    public final void notifyRespSuccess(String cmd) {
        // cmd reaches the listener as its stageName argument.
        for (MmiListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.OnRespSuccess(cmd);
            }
        }
    }

    /**
     * Add a listener with a specific tag.
     *
     * @param tag The tag to identify the listener.
     * @param listener The MmiListener instance to be added.
     */
    public final void addListener(String tag, MmiListener listener) {
        // Locking on this makes the containsKey check and the put act as one step against other
        // addListener and clearListeners calls. The notify loops do not take this lock.
        synchronized (this) {
            // A null tag or null listener is ignored without any log. Without this check,
            // ConcurrentHashMap.put would throw NullPointerException.
            if (tag != null && listener != null) {
                // The first registration wins. A second listener under a tag already present is
                // dropped without a log. Within this class, only clearListeners removes entries.
                if (this.listeners.containsKey(tag)) {
                    return;
                }

                this.logger.d("LorvevelMmiListenerMgr", "addListener: tag = " + tag);
                this.listeners.put(tag, listener);
            }
        }
    }

    /**
     * Clear all listeners from the manager.
     */
    public final void clearListeners() {
        // This first log line is written before the lock is taken, so it can appear while another
        // thread is still inside addListener.
        this.logger.d("LorvevelMmiListenerMgr", "clearListener");
        synchronized (this) {
            // Removes the entries of every tag at once. A notify loop already running on another
            // thread may still reach listeners removed during its iteration.
            this.listeners.clear();
            this.logger.d("LorvevelMmiListenerMgr", "cleared");
        }
    }

    /**
     * Notify all listeners of an array of bytes.
     *
     * @param bytes The array of bytes to be notified.
     */
    public final void notifyAncData(byte[] bytes) {
        for (MmiListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onAncData(bytes);
            }
        }
    }

    /**
     * Only the two status bytes are logged, in hex. oldBytes and newBytes reach the listener as
     * its address and name arguments.
     */
    public final void notifyLinkDeviceStatus(byte oldStatus, byte newStatus, byte[] oldBytes, byte[] newBytes) {
        logger.d("LorvevelMmiListenerMgr", "notifyLinkDeviceStatus: oldStatus= " + ByteUtils.byteToHexString(oldStatus) + ", newStatus= " + ByteUtils.byteToHexString(newStatus));
        for (MmiListener mmiListener : this.listeners.values()) {
            if (mmiListener != null) {
                mmiListener.onLinkDeviceStatusChanged(oldStatus, newStatus, oldBytes, newBytes);
            }
        }
    }

    /**
     * count is passed separately from dataList; it is not checked against dataList.size().
     */
    public final void notifyLinkHistory(int count, List<byte[]> dataList) {
        logger.d("LorvevelMmiListenerMgr", "notifyLinkHistory: count= " + count);
        for (MmiListener mmiListener : this.listeners.values()) {
            if (mmiListener != null) {
                mmiListener.onLinkHistory(count, dataList);
            }
        }
    }

    /**
     * onPairingModeState has an empty default body, so listeners that don't override it ignore
     * this event.
     */
    public final void notifyPairingModeState(byte state) {
        logger.d("LorvevelMmiListenerMgr", "notifyPairingModeState: state= " + ByteUtils.byteToHexString(state));
        for (MmiListener mmiListener : this.listeners.values()) {
            if (mmiListener != null) {
                mmiListener.onPairingModeState(state);
            }
        }
    }

    /**
     * Logged under the name notifySetShareModeStatus, which matches the listener method it calls.
     */
    public final void notifyShareModeSet(byte status) {
        logger.d("LorvevelMmiListenerMgr", "notifySetShareModeStatus: status= " + ByteUtils.byteToHexString(status));
        for (MmiListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onSetShareModeStatus(status);
            }
        }
    }

    /**
     * onShareModeState also has an empty default body.
     */
    public final void notifyShareModeState(byte state) {
        logger.d("LorvevelMmiListenerMgr", "notifyShareModeState: state= " + ByteUtils.byteToHexString(state));
        for (MmiListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onShareModeState(state);
            }
        }
    }
}
