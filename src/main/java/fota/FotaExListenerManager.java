/*
 * Sends firmware-update events to every FotaExListener registered under a string tag. Listeners
 * are kept in a ConcurrentHashMap. addListener runs under the instance lock, but the notify
 * methods iterate the values without it, so a listener added during a notification may or may not
 * receive that notification. FotaError, FotaStage and Role values are turned into their ordinals
 * before delivery, so listeners must map the ints back using the same enum order.
 */
package fota;

import com.lorvevel.liblogger.LorvevelLogger;

import app.role.Role;

import model.ErrorText;
import model.FotaError;
import model.FotaStage;

import java.util.concurrent.ConcurrentHashMap;

public class FotaExListenerManager {
    public LorvevelLogger logger = LorvevelLogger.getInstance();
    public ConcurrentHashMap<String, FotaExListener> listeners = new ConcurrentHashMap<>();
    private static final String LOG_TAG = "LorvevelFotaExListenerMgr";

    /**
     * @param tag key identifying the listener. A null tag or listener is ignored.
     */
    public final void addListener(String tag, FotaExListener fotaListener) {
        synchronized (this) {
            if (tag != null && fotaListener != null) {
                // The first listener registered for a tag wins; a later registration under the
                // same tag is dropped and does not replace it.
                if (listeners.containsKey(tag))
                    return;

                logger.d(LOG_TAG, "addListener: tag = " + tag);
                listeners.put(tag, fotaListener);
            }
        }
    }

    public final void notifyBusyChanged(boolean busy) {
        for (FotaExListener l : listeners.values()) {
            if (l != null) {
                l.onBusyChanged(busy);
            }
        }
    }


    public final void notifyRebooted() {
        logger.d(LOG_TAG, "notifyAppListenerRebooted");
        for (FotaExListener l : listeners.values()) {
            if (l != null) {
                l.onRebooted();
            }
        }
    }

    // Called once the main file transfer is done.
    public final void notifyTransferCompleted() {
        logger.d(LOG_TAG, "TransferCompleted");
        for (FotaExListener l : listeners.values()) {
            if (l != null) {
                l.onTransferStarted();
            }
        }
    }

    // FW Update is done.
    public final void notifyCompleted() {
        logger.d(LOG_TAG, "notifyCompleted");
        for (FotaExListener l : listeners.values()) {
            if (l != null) {
                l.onCompleted();
            }
        }
    }


    /**
     * Passes stage and error through unchanged as raw ints, unlike notifyErrorCode, which converts
     * a FotaError itself.
     */
    public final void notifyError2(int stageEnum, int errorEnum) {
        logger.d(LOG_TAG, "notifyError(), stageEnum= " + stageEnum + ", errorEnum= " + errorEnum);
        for (FotaExListener l : listeners.values()) {
            if (l != null) {
                l.onError(stageEnum, errorEnum);
            }
        }
    }

    public final void notifyErrorCode(FotaError code) {
        logger.d(LOG_TAG, "notifyError: " + ErrorText.describe(code));

        for (FotaExListener l : listeners.values()) {
            if (l != null) {
                // No stage is given here, so each error is reported with the ordinal of
                // FotaStage.Unknown together with the error's own ordinal.
                l.onError(FotaStage.Unknown.ordinal(), code.ordinal());
            }
        }
    }


    public final void notifyProgress(Role role, int percent) {
        for (FotaExListener l : listeners.values()) {
            if (l != null) {
                // The side is sent as the Role ordinal, so listeners receive it as the first int
                // argument of onProgress.
                l.onProgress(role.ordinal(), percent);
            }
        }
    }

}
