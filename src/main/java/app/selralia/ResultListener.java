package app.selralia;

import lorvevel.data.AncEventData;

/**
 * Hears an AncUserTriggerStateMachine run: its progress messages, and its result once at the end.
 */
public interface ResultListener {
    void onResult(AncEventData data);

    void onProgress(String message);
}
