/*
 * Fans FOTA results out to every FotaExListener registered under a string tag, kept in a
 * ConcurrentHashMap shared by all methods. Registration and clearing lock on the manager, while
 * each notify method walks the map's values without locking and calls one listener method per
 * entry, in map order. FotaExManager owns one instance, feeds it from its stage, progress and
 * error handling, and clears it on destroy.
 */
package lorvevel.fota;

import com.lorvevel.liblogger.LorvevelLogger;

import app.role.Role;
import fota2.FotaStatus2;
import fota2.FotaStatusMessages;
import fota2.FotaCommand;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Description: to manage FotaExListener
 */
public class FotaExListenerManager {
    // Log
    public LorvevelLogger logger = LorvevelLogger.getInstance();

    // Data
    public ConcurrentHashMap<String, FotaExListener> listeners = new ConcurrentHashMap<>();

    /**
     * This method adds FotaExListener to the listener container
     *
     * @param tag
     * @param listener
     */
    public final void addListener(String tag, FotaExListener listener) {
        // Locking makes the containsKey check and the put one step, so two adds with the same tag
        // cannot both get in.
        synchronized (this) {
            if (tag == null || listener == null)
                return;

            // A tag already in use keeps its first listener; a second add under that tag is
            // silently dropped rather than replacing it.
            if (listeners.containsKey(tag))
                return;

            logger.d("LorvevelFotaExListenerMgr", "addListener: tag = " + tag);
            listeners.put(tag, listener);
        }
    }

    /**
     * This method removes all FotaExListeners from the listener container
     */
    public final void clearListeners() {
        synchronized (this) {
            // After clearing, notify calls reach nobody until listeners are added again.
            listeners.clear();
            logger.d("LorvevelFotaExListenerMgr", "ListenerMap: cleared");
        }
    }

    /**
     * callbacks to all registered listeners
     *
     * @param rightSide
     */
    public final void notifyAgentSide(boolean rightSide) {
        // The values view of a ConcurrentHashMap is weakly consistent, so a listener added or
        // cleared during this loop does not throw; it may or may not be called.
        for (FotaExListener listener : listeners.values()) {
            if (listener == null)
                continue;
            listener.onAgentSide(rightSide);
        }
    }

    /**
     * Delivers onBegin to each listener; FotaExManager calls this when a pending commit is found
     * and its state is reset.
     */
    public final void notifyReady() {
        for (FotaExListener listener : listeners.values()) {
            if (listener == null)
                continue;
            listener.onBegin();
        }
    }

    public final void notifyFinished() {
        for (FotaExListener listener : listeners.values()) {
            if (listener == null)
                continue;
            listener.onFinished();
        }
    }

    /**
     * @param stageEnum
     * @param errorEnum
     */
    public final void notifyError(int stageEnum, int errorEnum) {
        // Both arguments are passed on as plain ints, so listeners must map them back to their
        // enums themselves.
        logger.d("LorvevelFotaExListenerMgr",
                "notifyError(), stageEnum= " + stageEnum + ", errorEnum= "
                        + errorEnum);

        for (FotaExListener listener : listeners.values()) {
            if (listener == null)
                continue;
            listener.onError(stageEnum, errorEnum);
        }
    }

    /**
     * callback to be notified of errors
     *
     * @param type : error type
     */
    public final void notifyErrorType(FotaStatus2 type) {
        logger.d("LorvevelFotaExListenerMgr",
                "notifyError: " + FotaStatusMessages.getMessage(type));

        for (FotaExListener listener : listeners.values()) {
            if (listener == null)
                continue;
            // The action slot always carries FotaCommand.Unknown's ordinal here, and the reason is
            // the status ordinal, e.g. BATTERY_LOW arrives as BATTERY_LOW.ordinal().
            listener.onError(FotaCommand.Unknown.ordinal(), type.ordinal());
        }
    }

    /**
     * callback to be notified of progress percentage
     *
     * @param role     : agent or partner
     * @param percent, between 0-100
     */
    public final void notifyProgress(Role role, int percent) {
        for (FotaExListener listener : listeners.values()) {
            if (listener == null)
                continue;
            // The role goes out as its enum ordinal; percent is forwarded unchanged and not
            // clamped.
            listener.onProgress(role.ordinal(), percent);
        }
    }

    /**
     * @param stage
     */
    public final void notifyStage(int stage) {
        for (FotaExListener listener : listeners.values()) {
            if (listener == null)
                continue;
            listener.onStage(stage);
        }
    }

    /**
     * Called both after an already-transferred single image and when a dual TWS commit step runs.
     */
    public final void notifyTransferCompleted() {
        logger.d("LorvevelFotaExListenerMgr", "TransferCompleted");

        for (FotaExListener listener : listeners.values()) {
            if (listener == null)
                continue;
            listener.onTransferCompleted();
        }
    }
}
