package lorvevel.peq;

import java.util.concurrent.ConcurrentHashMap;

import lorvevel.peq.model.PeqBandSet;
import lorvevel.peq.model.UiExtData;

/**
 * Passes a PeqManager's events to every listener, keyed by tag; a tag already present keeps its
 * listener.
 */
public class CommandCallback {
    public final ConcurrentHashMap<String, PeqResponseCallback> listeners = new ConcurrentHashMap<>();

    public void addListener(String tag, PeqResponseCallback listener) {
        listeners.putIfAbsent(tag, listener);
    }

    public void removeAllListeners() {
        listeners.clear();
    }

    public void notifyCompleted(PeqManager.PeqStage stage) {
        for (PeqResponseCallback l : listeners.values()) {
            l.onActionCompleted(stage);
        }
    }

    public void notifyFailed(PeqManager.PeqStage stage) {
        for (PeqResponseCallback l : listeners.values()) {
            l.onActionError(stage);
        }
    }

    public void notifyTimeout(String stageName) {
        for (PeqResponseCallback l : listeners.values()) {
            l.onResponseTimeout(stageName);
        }
    }

    public void onBandSet(PeqBandSet bandSet) {
        for (PeqResponseCallback l : listeners.values()) {
            l.onLoadPeqUiData(bandSet);
        }
    }

    public void onUiExtData(UiExtData uiExtData) {
        for (PeqResponseCallback l : listeners.values()) {
            l.onLoadPeqUiExtData(uiExtData);
        }
    }

    public void onBackupLoaded() {
        for (PeqResponseCallback l : listeners.values()) {
            l.onLoadBackupPeqSubContent();
        }
    }
}
