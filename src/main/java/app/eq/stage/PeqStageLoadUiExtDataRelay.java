/*
 * Relay variant of the extended UI data stage. Both constructors mirror the parent's, then replace
 * the log tag and set the relay flag.
 */
package app.eq.stage;

import lorvevel.peq.PeqManager;

public class PeqStageLoadUiExtDataRelay extends PeqStageLoadUiExtData {

    public PeqStageLoadUiExtDataRelay(PeqManager manager, byte[] payload) {
        super(manager, payload);
        this.tag = "PeqStageLoadUiExtDataRelay";
        this.relay = true;
    }

    public PeqStageLoadUiExtDataRelay(PeqManager manager, byte[] payload, boolean notifyListener) {
        super(manager, payload, notifyListener);
        this.tag = "PeqStageLoadUiExtDataRelay";
        this.relay = true;
    }
}
