/*
 * Keeps a tag-keyed registry of MmiListener callbacks and broadcasts events to them. Callers
 * register with addListener. Each notify method walks the current listeners and forwards its
 * arguments to the matching callback, converting only where noted: a byte becomes a boolean for
 * flags and options, and a Role becomes its id for messages. Registration and clearing lock on the
 * manager, while notifications iterate the concurrent map without locking, so a listener added or
 * cleared during a broadcast may or may not receive that event. Listeners are called in the map's
 * iteration order, not in registration order.
 */
package lorvevel.mmi;

import app.role.Role;

import util.ByteUtils;

import gesture.GestureInfo;

import com.lorvevel.liblogger.LorvevelLogger;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class MmiListenerMgr {
    public LorvevelLogger logger = LorvevelLogger.getInstance();

    /**
     * Keyed by a caller-chosen tag, one listener per tag; ConcurrentHashMap lets notify loops run
     * while other threads add or clear entries without a ConcurrentModificationException.
     */
    public ConcurrentHashMap<String, MmiListener> listeners = new ConcurrentHashMap<>();


    public  final void addListener(String tag, MmiListener listener) {
        // Locking makes the containsKey check and the put a single step against other addListener
        // and clearListener calls.
        synchronized (this) {
            // ConcurrentHashMap rejects null keys and values with a NullPointerException, so nulls
            // are dropped silently here instead.
            if (tag == null || listener == null) {
                return;
            }
            // A duplicate tag is ignored rather than replaced: the first listener registered under
            // a tag stays until clearListener empties the map.
            if (listeners.containsKey(tag)) {
                return;
            }
            logger.d("LorvevelMmiListenerMgr", "addListener: tag = " + tag);
            listeners.put(tag, listener);
        }
    }

    /**
     * Removes every listener at once; this is the only removal path in this class, so a single
     * listener can be dropped only together with all the others.
     */
    public final void clearListener() {
        logger.d("LorvevelMmiListenerMgr", "clearListener");
        synchronized (this) {
            listeners.clear();
            logger.d("LorvevelMmiListenerMgr", "cleared");
        }
    }


    final public void notifyDeviceSelected(Role device, byte value) {
        for (MmiListener l : listeners.values()) {
            if (l != null) {
                l.onDeviceSelected(device, value);
            }
        }
    }

    /**
     * Converts the raw byte by testing for zero: 0 reaches onFlagChanged as checked = true, while
     * 1 or any other nonzero byte gives false.
     */
    final public void notifyFlag(byte event, byte value) {
        for (MmiListener l : listeners.values()) {
            if (l != null) {
                l.onFlagChanged(event, value == 0);
            }
        }
    }

    /**
     * length is passed as onDataReceived's value argument. The same data array goes to every
     * listener, so if one listener changes it, later listeners see the change.
     */
    final public void notifyData(byte id, byte fid, short length, byte[] data) {
        for (MmiListener l : listeners.values()) {
            if (l != null) {
                l.onDataReceived(id, fid, length, data);
            }
        }
    }

    final public void notifyDeviceStatus(Role device, byte value) {
        for (MmiListener l : listeners.values()) {
            if (l != null) {
                l.onDeviceStatus(device, value);
            }
        }

    }

    final public void notifyDeviceRole(Role device, byte value) {
        for (MmiListener l : listeners.values()) {
            if (l != null) {
                l.onDeviceRole(device, value);
            }
        }

    }

    /**
     * Passes device.getId() as the listener's uniqueId, so device must not be null; fid and data
     * are forwarded unchanged.
     */
    final public void notifyMessage(Role device, String fid, String data) {
        for (MmiListener l : listeners.values()) {
            if (l != null) {
                l.onStringPair(device.getId(), fid, data);
            }
        }
    }

    final public void notifyStateChanged(byte event, byte value) {
        for (MmiListener l : listeners.values()) {
            if (l != null) {
                l.onStateChanged(event, value);
            }
        }
    }


    final public void notifyDeviceUpdate(Role device, byte value) {
        for (MmiListener l : listeners.values()) {
            if (l != null) {
                l.onDeviceUpdate(device, value);
            }
        }
    }

    final public void notifyDeviceAction(Role device, byte value) {
        for (MmiListener l : listeners.values()) {
            if (l != null) {
                l.onDeviceAction(device, value);
            }
        }
    }

    final public void notifyDeviceLevel(Role device, byte value) {
        for (MmiListener l : listeners.values()) {
            if (l != null) {
                l.onDeviceLevel(device, value);
            }
        }

    }

    final public void notifyParams(Role device, byte selector, byte values) {
        for (MmiListener l : listeners.values()) {
            if (l != null) {
                l.onDeviceParams(device, selector, values);
            }
        }
    }

    final public void notifyRawData(byte[] data) {
        for (MmiListener l : listeners.values()) {
            if (l != null) {
                l.onRawData(data);
            }
        }
    }

    final public void notifyModeChanged(byte event, byte value) {
        for (MmiListener l : listeners.values()) {
            if (l != null) {
                l.onModeChanged(event, value);
            }
        }
    }

    final public void notifyRespSuccess(String feature) {
        for (MmiListener l : listeners.values()) {
            if (l != null) {
                l.OnRespSuccess(feature);
            }
        }
    }

    final public void notifyObject(int event, Object value) {
        for (MmiListener l : listeners.values()) {
            if (l != null) {
                l.onObjectEvent(event, value);
            }
        }
    }

    final public void notifyValues(int event, int value) {
        for (MmiListener l : listeners.values()) {
            if (l != null) {
                l.onPairInt(event, value);
            }
        }
    }

    /**
     * Applies the same zero test as notifyFlag: 0 becomes true and any nonzero byte becomes false
     * before onOptionChanged is called.
     */
    final public void notifyOption(byte event, byte value) {
        for (MmiListener l : listeners.values()) {
            if (l != null) {
                l.onOptionChanged(event, value == 0);
            }
        }
    }

    final public void notifyList(byte event, boolean value, List<GestureInfo> data) {
        for (MmiListener l : listeners.values()) {
            if (l != null) {
                l.onByteBoolList(event, value, data);
            }
        }
    }

    final public void notifyResponseTimeout() {
        for (MmiListener l : listeners.values()) {
            if (l != null) {
                l.onResponseTimeout();
            }
        }
    }

    /**
     * The message is logged before dispatch, so the log records the stop even when no listener is
     * registered.
     */
    final public void notifyStopped(String message) {
        logger.d("LorvevelMmiListenerMgr", "onStopped: " + message);
        for (MmiListener l : listeners.values()) {
            if (l != null) {
                l.onStopped(message);
            }
        }
    }

    /**
     * Logs the state through ByteUtils.byteToString, then passes the raw byte to onShareModeState
     * unchanged.
     */
    final public void notifyShareMode(byte state) {
        logger.d("LorvevelMmiListenerMgr", "notifyShareModeState: state= " + ByteUtils.byteToString(state));
        for (MmiListener l : listeners.values()) {
            if (l != null) {
                l.onShareModeState(state);
            }
        }
    }
}
