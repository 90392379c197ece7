/*
 * Keeps a registry of AncListener instances keyed by tag and rebroadcasts each event to all of
 * them. Registration and clearing take the object's monitor, but every notify method iterates the
 * concurrent map without a lock. Events can therefore be fired from any thread while listeners are
 * being added. Each notify method calls the matching AncListener method synchronously on the
 * caller's thread, in the map's iteration order, which is not registration order.
 */
package lorvevel.anc;

import com.lorvevel.liblogger.LorvevelLogger;

import java.util.concurrent.ConcurrentHashMap;

import lorvevel.data.AncEventData;
import lorvevel.data.AncStatus;
import lorvevel.data.EnvironmentDetectionData;
import app.role.Role;

public class AncListenerManager {
    public LorvevelLogger logger = LorvevelLogger.getInstance();

    /**
     * Keyed by a tag the caller chooses, with at most one listener per tag. The field is public,
     * so code outside this class can also change the map without taking the monitor that
     * addListener uses.
     */
    public ConcurrentHashMap<String, AncListener> listeners = new ConcurrentHashMap<>();
    /**
     * Registers the listener under the tag unless either is null or the tag is already taken. In
     * both of those cases the call returns silently and keeps the earlier registration, so
     * re-adding under the same tag never replaces a listener.
     */
    public final void addListener(String tag, AncListener listener)
    {
        // Holding the monitor makes the containsKey check and the put a single step with respect
        // to other addListener and clearListener calls. Without it, two threads adding the same
        // tag could both pass the check, and the later put would overwrite the first.
        synchronized (this)
        {
            if(tag == null || listener == null)
            {
                return;
            }
            else if(listeners.containsKey(tag))
            {
                return;
            }
            logger.d(TAG, "addListener: tag = " + tag);
            listeners.put(tag, listener);
        }
    }

    /**
     * Removes every listener, so events fired afterwards reach nobody until addListener is called
     * again.
     */
    public final void clearListener()
    {
        logger.d(TAG, "clearListener");
        synchronized ((this))
        {
            listeners.clear();
            logger.d(TAG, "cleared");
        }
    }

    public final void notifyByte(byte status)
    {
        // Iteration over a ConcurrentHashMap view is weakly consistent. It never throws
        // ConcurrentModificationException, and a listener added or cleared while this loop runs
        // may or may not receive the event.
        for (AncListener listener : listeners.values()) {
            if (listener != null) {
                // If a listener throws, the exception leaves this method and listeners later in
                // the iteration are not called. The same holds for every notify method below.
                listener.onByteEvent(status);
            }
        }
    }

    public final void notifyAncInfo(AncEventData ancEventData) {
        for (AncListener listener : listeners.values()) {
            if (listener != null) {
                listener.onAncInfo(ancEventData);
            }
        }
    }

    public final void notifyMessage(String message) {
        for (AncListener listener : listeners.values()) {
            if (listener != null) {
                listener.onMessage(message);
            }
        }
    }

    /**
     * Routes to OnRespSuccess, the one callback with a capitalised name.
     */
    public final void notifySuccess(String message) {
        for (AncListener listener : listeners.values()) {
            if (listener != null) {
                listener.OnRespSuccess(message);
            }
        }
    }

    public final void notifyWindDetectionStatus(byte status, byte reason) {
        logger.d(TAG, "notifyWindDetectionStatus");
        for (AncListener listener : listeners.values()) {
            if (listener != null) {
                listener.onWindDetectionStatus(status, reason);
            }
        }
    }

    public final void notifyEnvironmentDetectionStatus(byte status, byte reason) {
        logger.d(TAG, "notifyEnvironmentDetectionStatus");
        for (AncListener listener : listeners.values()) {
            if (listener != null) {
                listener.onEnvironmentDetectionStatus(status, reason);
            }
        }
    }

    public final void notifyAdaptiveEqDetectionStatus(byte status, byte reason) {
        logger.d(TAG, "notifyAdaptiveEqDetectionStatus");
        for (AncListener listener : listeners.values()) {
            if (listener != null) {
                listener.onAdaptiveEqDetectionStatus(status, reason);
            }
        }
    }

    public final void notifyAdaptiveEqDetectionRuntimeStatus(byte status, byte reason) {
        logger.d(TAG, "notifyAdaptiveEqDetectionRuntimeStatus");
        for (AncListener listener : listeners.values()) {
            if (listener != null) {
                listener.onAdaptiveEqDetectionRuntimeStatus(status, reason);
            }
        }
    }

    public final void notifyAdaptiveEqStatus(byte status, byte reason) {
        logger.d(TAG, "notifyAdaptiveEqStatus");
        for (AncListener listener : listeners.values()) {
            if (listener != null) {
                listener.onAdaptiveEqStatus(status, reason);
            }
        }
    }

    public final void notifyAdaptiveEqSuspendUpdateStatus(byte status, byte reason) {
        logger.d(TAG, "notifyAdaptiveEqSuspendUpdateStatus");
        for (AncListener listener : listeners.values()) {
            if (listener != null) {
                listener.onAdaptiveEqSuspendUpdateStatus(status, reason);
            }
        }
    }

    /**
     * Forwards to onAdaptiveEqOutOfEarDetection.
     */
    public final void notifyAdaptiveEqOutOfEarDetectionStatus(Role role, byte status) {
        logger.d(TAG, "notifyAdaptiveEqOutOfEarDetectionStatus");
        for (AncListener listener : listeners.values()) {
            if (listener != null) {
                listener.onAdaptiveEqOutOfEarDetection(role, status);
            }
        }
    }

    public final void notifyAdaptiveEqIndex(Role role, byte index) {
        logger.d(TAG, "notifyAdaptiveEqIndex");
        for (AncListener listener : listeners.values()) {
            if (listener != null) {
                listener.onAdaptiveEqIndex(role, index);
            }
        }
    }

    /**
     * Like notifyByte, notifyAncInfo, notifyMessage, notifySuccess, notifyTripleStatus,
     * notifyIntObject, notifyResponseTimeout and notifyIntPair, this method writes no debug log
     * line.
     */
    public final void notifyAdaptiveEqValue(byte type, short value) {
        for (AncListener listener : listeners.values()) {
            if (listener != null) {
                listener.onAdaptiveEqValue(type, value);
            }
        }
    }

    /**
     * The same array reference goes to every listener, so a listener that modifies it changes what
     * later listeners see.
     */
    public final void notifyWindInfo(byte role, byte[] data) {
        logger.d(TAG, "notifyWindInfo");
        for (AncListener listener : listeners.values()) {
            if (listener != null) {
                listener.onWindInfo(role, data);
            }
        }
    }

    public final void notifyEnvironmentDetectionInfo(EnvironmentDetectionData environmentDetectionData) {
        logger.d(TAG, "notifyEnvironmentDetectionInfo");
        for (AncListener listener : listeners.values()) {
            if (listener != null) {
                listener.onEnvironmentDetectionInfo(environmentDetectionData);
            }
        }
    }

    public final void notifyTripleStatus(byte module, byte mode, byte status) {
        for (AncListener listener : listeners.values()) {
            if (listener != null) {
                listener.onTripleStatus(module, mode, status);
            }
        }
    }

    public final void notifyFullAdaptiveAncStatus(byte status, AncStatus ancStatus) {
        logger.d(TAG, "notifyFullAdaptiveAncStatus");
        for (AncListener listener : listeners.values()) {
            if (listener != null) {
                listener.onFullAdaptiveAncStatus(status, ancStatus);
            }
        }
    }

    /**
     * The type value is delivered as the listener's mode argument.
     */
    public final void notifyFullAdaptiveAncPerformanceData(Role role, byte type, byte[] data) {
        logger.d(TAG, "notifyFullAdaptiveAncPerformanceData");
        for (AncListener listener : listeners.values()) {
            if (listener != null) {
                listener.onFullAdaptiveAncPerformanceData(role, type, data);
            }
        }
    }

    /**
     * Delivers to onObjectEvent with the payload passed unchanged as an untyped Object.
     */
    public final void notifyIntObject(int moduleId, Object data) {
        for (AncListener listener : listeners.values()) {
            if (listener != null) {
                listener.onObjectEvent(moduleId,data);
            }
        }
    }



    public final void notifyResponseTimeout() {
        for (AncListener listener : listeners.values()) {
            if (listener != null) {
                listener.onResponseTimeout();
            }
        }
    }

    /**
     * The debug line is labelled onStopped and concatenates the result, so a null result is logged
     * as the text null.
     */
    public final void notifyStopped(String result) {
        logger.d(TAG, "onStopped: " + result);
        for (AncListener listener : listeners.values()) {
            if (listener != null) {
                listener.onStopped(result);
            }
        }
    }

    public final void notifyIntPair(int moduleId, int value)
    {
        for (AncListener listener : listeners.values()) {
            if (listener != null) {
                listener.onPairInt(moduleId,value);
            }
        }
    }


    /**
     * Log tag for every debug line this class writes.
     */
    private static final String TAG = "LorvevelAncListenerMgr";
}
