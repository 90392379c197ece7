/*
 * PEQ send stage with the relay flag set.
 */
package app.eq.stage;

import lorvevel.peq.PeqManager;

public class PeqStageSendPeqRelay extends PeqStageSendPeq {
    public PeqStageSendPeqRelay(PeqManager manager) {
        super(manager);
        this.relay = true;
    }
}
