package lorvevel.peq;

import lorvevel.peq.model.PeqBandSet;
import lorvevel.peq.model.UiExtData;

/**
 * What a PeqManager reports to the listeners registered with reportStageError.
 */
public interface PeqResponseCallback {
    /** A band set was read; null when the device gave none. */
    void onLoadPeqUiData(PeqBandSet bandSet);

    /** UI ext data was read; null when the device gave none. */
    void onLoadPeqUiExtData(UiExtData uiExtData);

    /** The default path data was read, for a reset. */
    void onLoadBackupPeqSubContent();

    void onActionCompleted(PeqManager.PeqStage stage);

    void onActionError(PeqManager.PeqStage stage);

    /** A stage got no answer after its retries; info is the stage's name. */
    void onResponseTimeout(String info);
}
