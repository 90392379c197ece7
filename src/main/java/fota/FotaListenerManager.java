/*
 * Broadcasts firmware-update events to every FotaListener stored under a tag in a
 * ConcurrentHashMap. Registering and clearing take the instance lock, while each notify method
 * iterates the map's values without it, which the concurrent map allows. Error reports carry the
 * FotaStage and FotaError ordinals plus a text from ErrorText. The result and single-action paths
 * also reset the shared FileStats.actionPending flag.
 */
package fota;

import com.lorvevel.liblogger.LorvevelLogger;

import app.role.Role;

import model.AgentInfo;
import model.DualAction;
import model.DualInfo;
import model.ErrorText;
import model.FotaError;
import model.FotaStage;
import model.SingleAction;

import stage.FileStats;

import java.util.concurrent.ConcurrentHashMap;

public class FotaListenerManager {
    public LorvevelLogger logger = LorvevelLogger.getInstance();
    public ConcurrentHashMap<String, FotaListener> listeners = new ConcurrentHashMap<>();

    /**
     * @param tag key identifying the listener. A null tag or listener is ignored.
     */
    public final void addListener(String tag, FotaListener listener) {
        synchronized (this) {
            if (tag != null && listener != null) {
                // An existing tag keeps its listener, so adding again under the same tag has no
                // effect; clearListeners must run first to replace one.
                if (listeners.containsKey(tag)) {
                    return;
                }

                listeners.put(tag, listener);
            }
        }
    }


    /**
     * Removes all listeners at once; this class offers no per-tag removal.
     */
    public final void clearListeners() {
        synchronized (this) {
            listeners.clear();
        }
    }

    public final void notifyWarning(String message) {
        for (FotaListener l : listeners.values()) {
            if (l != null) {
                l.onWarning(message);
            }
        }
    }

    /**
     * Fills in the message from ErrorText.describe, so callers that only have the enums get the
     * same three-argument callback as notifyErrorDetail.
     */
    public final void notifyError(FotaStage stageEnum, FotaError errorEnum) {
        notifyErrorDetail(stageEnum, errorEnum, ErrorText.describe(errorEnum));
    }

    public final void notifyErrorDetail(FotaStage stageEnum, FotaError errorEnum, String errorMessage) {
        logger.d("Airoha1562FotaListenerMgr", "notifyAppListenerError: " + errorMessage);

        for (FotaListener l : listeners.values()) {
            if (l != null) {
                l.onListenerError(stageEnum.ordinal(), errorEnum.ordinal(), errorMessage);
            }
        }
    }

    public final void notifyErrorMessage(String message) {
        for (FotaListener l : listeners.values()) {
            if (l != null) {
                l.onErrorMessage(message);
            }
        }
    }

    public final void notifyAbnormalDisconnect() {
        // A dropped link is reported with stage None and error ABNORMALLY_DISCONNECTED through the
        // normal error path, so listeners also get the described text.
        notifyError(FotaStage.None, FotaError.ABNORMALLY_DISCONNECTED);
    }


    // ************************************************************************
    //  Utilities
    // ************************************************************************

    public final void notifyMessage(String message) {
        logger.d("Airoha1562FotaListenerMgr", message);
        for (FotaListener l : listeners.values()) {
            if (l != null) {
                l.onMessage(message);
            }
        }
    }

    public final void notifyStatus(byte msg, int len) {
        for (FotaListener l : listeners.values()) {
            if (l != null) {
                l.onStatus(msg, len);
            }
        }
    }


    public final void notifyResult(DualAction result) {
        // The pending flag is cleared before listeners run, so a callback that checks
        // FileStats.actionPending already sees it as false.
        if (FileStats.actionPending) {
            FileStats.actionPending = false;
        }

        for (FotaListener l : listeners.values()) {
            if (l != null) {
                l.onResult(result);
            }
        }
    }


    public final void notifySingleAction(SingleAction action) {
        logger.d("Airoha1562FotaListenerMgr", "notifySingleAction: " + action);

        for (FotaListener l : listeners.values()) {
            if (l != null) {
                l.onSingleAction(action);
            }
        }

        // Unlike notifyResult, the flag is cleared only after every listener has run, so callbacks
        // still see it set.
        if (FileStats.actionPending) {
            FileStats.actionPending = false;
        }
    }


    public final void notifyDataChanged(DualInfo dual) {
        for (FotaListener l : listeners.values()) {
            if (l != null) {
                l.onDataChanged(dual);
            }
        }
    }

    public final void notifyBusyChanged(boolean busy) {
        for (FotaListener l : listeners.values()) {
            if (l != null) {
                l.onBusyChanged(busy);
            }
        }
    }


    /**
     * The stage is a plain string and the side is the Role itself; neither is converted to an
     * ordinal here.
     */
    public final void notifyStageFinished(Role side, String stage) {
        for (FotaListener l : listeners.values()) {
            if (l != null) {
                l.onStageFinished(side, stage);
            }
        }
    }


    public final void notifyStateChanged(AgentInfo agent) {
        for (FotaListener l : listeners.values()) {
            if (l != null) {
                l.onStateChanged(agent);
            }
        }
    }
}
