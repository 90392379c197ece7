/*
 * Sends the queue's coefficient data and info as a PEQ request under command 2561, and marks the
 * step done on status 0 or failed otherwise.
 */
package app.eq.stage;

import util.ByteUtils;
import util.Log2;
import app.packet.BasePacket;
import lorvevel.peq.PeqManager;

public class PeqStageCoefSend extends Command {
    public PeqStageCoefSend(PeqManager manager) {
        super(manager);
        this.commandId = 2561;
        this.responseCode = 91;
    }

    @Override
    public final BasePacket buildRequest() {
        // This build exists only for the hex debug log; the packet that is returned comes from a
        // second build over the same queue data.
        byte[] coefData = buildPeqRequest(this.queue.getCoefData(), this.queue.getCoefInfo()).getBytes();
        Log2.debug(this.tag, "coef: " + ByteUtils.toHexString(coefData));

       return buildPeqRequest(this.queue.getCoefData(), this.queue.getCoefInfo());
    }

    @Override
    public final void handleResponse(int commandId, byte[] payload, byte status, int synchIdentifier) {
        if (status == 0)
            this.done = true;
        else
            this.failed = true;
    }
}
