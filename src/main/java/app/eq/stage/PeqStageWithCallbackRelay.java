/*
 * Relay variant of PeqStageWithCallback, passing the manager and save kind to the parent
 * unchanged.
 */
package app.eq.stage;

import lorvevel.peq.PeqManager;

public class PeqStageWithCallbackRelay extends PeqStageWithCallback {
    public PeqStageWithCallbackRelay(PeqManager manager, PeqStageWithCallback.SaveKind callback) {
        super(manager, callback);
        this.relay = true;
    }
}
