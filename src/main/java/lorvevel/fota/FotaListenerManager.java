/*
 * Keeps FotaListeners by string tag in a ConcurrentHashMap and calls the matching method on each
 * one for every event. Add and remove lock on the manager; notify methods iterate the map's values
 * without locking. The final block gives extra entry names, each only forwarding to a core notify
 * method, so one FotaListener method can carry several kinds of event, e.g. an interrupted message
 * is delivered as onFinished.
 */
package lorvevel.fota;

import com.lorvevel.liblogger.LorvevelLogger;

import fota2.FotaCommand;
import fota2.FotaRecoveryStep;
import fota2.FotaStatus2;
import fota2.FotaStatusMessages;
import fota2.FotaStep;

import java.util.concurrent.ConcurrentHashMap;

/**
 * This class manages the FotaListeners
 */
public class FotaListenerManager {
    // Log
    public LorvevelLogger logger = LorvevelLogger.getInstance();

    // Data
    public ConcurrentHashMap<String, FotaListener> listeners = new ConcurrentHashMap<>();

    /**
     * This method adds FotaListener to the listener container
     *
     * @param tag
     * @param listener
     */
    public final void addListener(String tag, FotaListener listener) {
        // The check and the put happen under one lock; null tags or listeners and tags already
        // present are ignored, so the first listener for a tag stays.
        synchronized (this) {
            if (tag == null || listener == null)
                return;

            if (listeners.containsKey(tag))
                return;

            listeners.put(tag, listener);
        }
    }

    /**
     * This method removes FotaListener from the listener container
     *
     * @param tag
     */
    public final void removeListener(String tag) {
        synchronized (this) {
            // Returns early because ConcurrentHashMap.remove throws on a null key.
            if (tag == null)
                return;
            listeners.remove(tag);
        }
    }

    /**
     * callbacks to all registered listeners
     *
     * @param rightSide : true if agent is on right side, false otherwise
     */
    public final void notifyAgentSide(boolean rightSide) {
        for (FotaListener listener : listeners.values()) {
            if (listener == null)
                continue;
            listener.onAgentSide(rightSide);
        }
    }

    /**
     * @param address
     */
    public final void notifyStarted(String address) {
        for (FotaListener listener : listeners.values()) {
            if (listener == null)
                continue;
            listener.onStarted(address);
        }
    }

    /**
     * Notifies an error with the default message of its type.
     *
     * @param command
     * @param type
     */
    public final void notifyError(FotaCommand command, FotaStatus2 type) {
        // The text comes from FotaStatusMessages for the status type, so callers without their own
        // message get the standard one.
        String text = FotaStatusMessages.getMessage(type);
        notifyErrorMessage(command, type, text);
    }

    /**
     * @param command
     * @param type
     * @param text
     */
    public final void notifyErrorMessage(FotaCommand command, FotaStatus2 type,
                                         String text) {
        logger.d("LorvevelFotaListenerMgr", "notifyAppListenerError: " + text);
        // Listeners receive the command and status as ordinals plus the text, matching
        // FotaListener.onError's three arguments.
        for (FotaListener listener : listeners.values()) {
            if (listener == null)
                continue;
            listener.onError(command.ordinal(), type.ordinal(), text);
        }
    }

    /**
     * @param address
     */
    public final void notifyFinished(String address) {
        for (FotaListener listener : listeners.values()) {
            if (listener == null) continue;
            listener.onFinished(address);
        }
    }

    /**
     * callback to notify log messages
     *
     * @param text
     */
    public final void notifyLog(String text) {
        // Every log message is written to the debug log as well as sent to the listeners.
        logger.d("LorvevelFotaListenerMgr", text);
        for (FotaListener listener : listeners.values()) {
            if (listener == null)
                continue;
            listener.onLog(text);
        }
    }

    public final void notifyAbnormalDisconnect() {
        // Taking the ordinal and indexing values() gives back ABNORMALLY_DISCONNECTED itself,
        // reported with FotaCommand.None as the command.
        int type = FotaStatus2.ABNORMALLY_DISCONNECTED.ordinal();
        notifyError(FotaCommand.None, FotaStatus2.values()[type]);
    }

    public final void notifyBatteryLow() {
        for (FotaListener listener : listeners.values()) {
            if (listener == null)
                continue;
            listener.onBatteryLow();
        }
    }

    /**
     * @param group
     * @param code
     */
    public final void notifyDataReceived(byte group, int code) {
        for (FotaListener listener : listeners.values()) {
            if (listener == null)
                continue;
            listener.onDataReceived(group, code);
        }
    }

    /**
     * @param action
     */
    public final void notifyDualAction(FotaStep action) {
        for (FotaListener listener : listeners.values()) {
            if (listener == null)
                continue;
            listener.onDualAction(action);
        }
    }

    /**
     * @param name
     */
    public final void notifyFilePath(String name) {
        for (FotaListener listener : listeners.values()) {
            if (listener == null)
                continue;
            listener.onFilePath(name);
        }
    }

    public final void notifyInterrupted() {
        for (FotaListener listener : listeners.values()) {
            if (listener == null)
                continue;
            listener.onInterrupted();
        }
    }

    /**
     * @param action
     */
    public final void notifySingleAction(FotaRecoveryStep action) {
        for (FotaListener listener : listeners.values()) {
            if (listener == null)
                continue;
            listener.onSingleAction(action);
        }
    }

    /**
     * @param group
     * @param data
     * @param code
     */
    public final void notifyPayload(byte group, String data, int code) {
        for (FotaListener listener : listeners.values()) {
            if (listener == null)
                continue;
            listener.onPayload(group, data, code);
        }
    }

    /**
     * @param role
     * @param response
     */
    public final void notifyResponse(byte role, String response) {
        for (FotaListener listener : listeners.values()) {
            if (listener == null)
                continue;
            listener.onResponse(role, response);
        }
    }

    // The names FotaManager calls these by.

    public final void notifyFwVersion(byte role, String version) {
        // A firmware version arrives at listeners through onResponse, with the role byte as the
        // group.
        notifyResponse(role, version);
    }

    public final void notifyHistoryState(byte role, String state, int value) {
        // A history state arrives through onPayload: role as group, state as data, value as code.
        notifyPayload(role, state, value);
    }

    public final void notifyDeviceFlag(boolean agentIsRight) {
        notifyAgentSide(agentIsRight);
    }

    public final void notifyHostDisconnected() {
        // A lost host link is reported as an ABNORMALLY_DISCONNECTED error, not through
        // onInterrupted.
        notifyAbnormalDisconnect();
    }

    public final void notifyInterruptedMessage(String message) {
        // The message is passed as the address argument of onFinished.
        notifyFinished(message);
    }

    public final void notifyStageStarted(String message) {
        notifyStarted(message);
    }

    public final void notifyCompleted(String message) {
        // Completion is only logged and passed to onLog; no finish callback is made.
        notifyLog(message);
    }

    public final void notifyStatus(String message) {
        // Status text reaches listeners through onFilePath.
        notifyFilePath(message);
    }
}
