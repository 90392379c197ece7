package app.listener;

import com.lorvevel.liblogger.LorvevelLogger;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import app.bytes.ByteUtils;
import app.gesture.GestureInfo;
import app.role.Role;

/**
 * MmiListenerManager is responsible for managing MMI listeners and providing
 * methods to notify them of various events related to the MMI functionality.
 *
 * It maintains a ConcurrentHashMap of listeners identified by tags and
 * provides methods to add, clear, and notify listeners.
 */
public class MmiListenerManager {
    public LorvevelLogger logger = LorvevelLogger.getInstance();
    /**
     * A ConcurrentHashMap to store listeners with their associated tags.
     * The key is the tag, and the value is the MmiListener instance.
     *
     * Using ConcurrentHashMap to allow concurrent access from multiple threads
     */
    public ConcurrentHashMap<String, MmiListener> listeners = new ConcurrentHashMap<>();

    /**
     * Notify methods take no lock. Iteration over values() is weakly consistent, so a listener
     * added or cleared meanwhile may or may not be called. The order across listeners is
     * unspecified, and an exception from one listener stops delivery to the rest.
     */
    public final void notifyShortValue(short value) {
        for (MmiListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onShortValue(value);
            }
        }
    }

    public final void notifyStringEvent(byte what, boolean labelRes, boolean argRes, String arg) {
        for (MmiListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onStringEvent(what, labelRes, argRes, arg);
            }
        }
    }

    public final void notifyShortLevel(short level) {
        for (MmiListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onShortLevel(level);
            }
        }
    }

    /**
     * Status byte 0 maps to done true; any other value, such as 1 or -1, maps to false.
     */
    public final void notifyByteDone(byte what, byte arg) {
        for (MmiListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onByteDone(what, arg==0);
            }
        }
    }

    /**
     * Same mapping as notifyByteDone: only 0 gives true.
     */
    public final void notifyByteActive(byte what, byte arg) {
        for (MmiListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onByteActive(what, arg==0);
            }
        }
    }

    /**
     * Same mapping as notifyByteDone: only 0 gives true.
     */
    public final void notifyByteReady(byte what, byte arg) {
        for (MmiListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onByteReady(what, arg==0);
            }
        }
    }

    public final void notifyThreeValues(byte what, short value1, byte value2) {
        for (MmiListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onThreeValues(what, value1, value2);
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

    public final void notifyStatusUpdate(byte status) {
        for (MmiListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onStatusUpdate(status);
            }
        }
    }

    public final void notifyBoolState(boolean state) {
        for (MmiListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onBoolState(state);
            }
        }
    }

    public final void notifyBoolFlag(boolean flag) {
        for (MmiListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onBoolFlag(flag);
            }
        }
    }

    public final void notifyByteBoolByte(byte what, boolean enable, byte color) {
        for (MmiListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onByteBoolByte(what, enable, color);
            }
        }
    }

    public final void notifyBoolValue(boolean status) {
        for (MmiListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onBoolValue(status);
            }
        }
    }

    public final void notifyByteValue(byte value) {
        for (MmiListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onByteValue(value);
            }
        }
    }

    public final void notifyByteShort(byte status, short value) {
        for (MmiListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onByteShort(status, value);
            }
        }
    }

    /**
     * The role id is read inside the loop, so a null role throws only when at least one listener
     * is registered.
     */
    public final void notifyByteString(Role role, String status) {
        for (MmiListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onByteString(role.getId(), status);
            }
        }
    }

    /**
     * Same role handling as notifyByteString.
     */
    public final void notifyStringPair(Role role, String status, String status2) {
        for (MmiListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onStringPair(role.getId(), status, status2);
            }
        }
    }

    public final void notifyByteCode(byte code) {
        for (MmiListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onByteCode(code);
            }
        }
    }

    public final void notifyShortReading(short reading) {
        for (MmiListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onShortReading(reading);
            }
        }
    }

    public final void notifyIrOnOff(byte status) {
        // Logged once before delivery, even when no listener is registered.
        this.logger.d("LorvevelMmiListenerMgr", "notifyIrOnOff: " + ByteUtils.byteToHex(status));
        for (MmiListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onIrOnOff(status);
            }
        }
    }

    public final void notifyRhoDone(boolean success, int agentChannel) {
        this.logger.d("LorvevelMmiListenerMgr", "notifyRhoDone: status= " + success + ", agentChannel= " + agentChannel);
        for (MmiListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onRhoDone(success, agentChannel);
            }
        }
    }

    public final void notifyModeUpdate(byte mode) {
        for (MmiListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onModeUpdate(mode);
            }
        }
    }

    /**
     * Same mapping as notifyByteDone: only 0 gives true.
     */
    public final void notifyByteEnabled(byte what, byte arg) {
        for (MmiListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onByteEnabled(what, arg==0);
            }
        }
    }

    /**
     * Every listener receives the same list instance, so changes made by one are seen by the next.
     */
    public final void notifyByteBoolList(byte what, boolean blFoundLeftPhone, List<GestureInfo> gestures) {
        for (MmiListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onByteBoolList(what, blFoundLeftPhone, gestures);
            }
        }
    }

    public final void notifyByteState(byte state) {
        for (MmiListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onByteState(state);
            }
        }
    }

    public final void notifyBytePair(byte status, byte in_ear) {
        for (MmiListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onBytePair(status, in_ear);
            }
        }
    }

    public final void notifyCustomResp(byte[] data) {
        // The array is logged in hex, then handed unchanged to every listener. Writes by one
        // listener are visible to the next.
        this.logger.d("LorvevelMmiListenerMgr", "notifyCustomResp: " + ByteUtils.bytesToHex(data));
        for (MmiListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onCustomResp(data);
            }
        }
    }

    /**
     * extraData is shared across listeners in the same way.
     */
    public final void notifyFullResp(byte responseId, byte status, byte[] extraData, Role role) {
        for (MmiListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onFullResp(responseId, status, extraData, role);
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
    public final void notifyPairInt(int left, int right) {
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
        // The reason is logged before any listener sees it.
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
        // The lock makes the containsKey and put pair atomic against other addListener and
        // clearListeners calls. Notify methods do not take it.
        synchronized (this) {
            // A null tag or listener is ignored without notice.
            if (tag != null && listener != null) {
                // The first listener under a tag wins, and a later one with the same tag is
                // dropped. Within this class, only clearListeners makes room to replace it.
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
        // Logged outside the lock. A notification already iterating may still reach listeners
        // being cleared.
        this.logger.d("LorvevelMmiListenerMgr", "clearListener");
        synchronized (this) {
            this.listeners.clear();
            this.logger.d("LorvevelMmiListenerMgr", "cleared");
        }
    }

    /**
     * Notify all listeners of an array of bytes.
     *
     * @param bytes The array of bytes to be notified.
     */
    public final void notifyBytes(byte[] bytes) {
        // All listeners share this one array.
        for (MmiListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onBytes(bytes);
            }
        }
    }
}
