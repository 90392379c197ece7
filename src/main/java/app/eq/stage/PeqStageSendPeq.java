/*
 * Sends the queue's PEQ data and info as a request under command 2561, the same command id the
 * coefficient send uses, and completes on status 0 or fails otherwise.
 */
package app.eq.stage;

import app.packet.BasePacket;
import lorvevel.peq.PeqManager;

public class PeqStageSendPeq extends Command {
    public PeqStageSendPeq(PeqManager manager) {
        super(manager);
        this.commandId = 2561;
        this.responseCode = 91;
    }

    @Override
    public final BasePacket buildRequest() {
        return buildPeqRequest(this.queue.getPeqData(), this.queue.getPeqInfo());
    }

    @Override
    public final void handleResponse(int commandId, byte[] payload, byte status, int synchIdentifier) {
        if (status == 0)
            this.done = true;
        else
            this.failed = true;
    }
}
