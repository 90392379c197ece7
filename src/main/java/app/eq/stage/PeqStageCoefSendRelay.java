/*
 * Same coefficient send as its parent, with the relay flag set.
 */
package app.eq.stage;

import lorvevel.peq.PeqManager;

public class PeqStageCoefSendRelay extends PeqStageCoefSend {
    public PeqStageCoefSendRelay(PeqManager manager) {
        super(manager);
        this.relay = true;
    }
}
