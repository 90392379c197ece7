package app.eq.stage;

import app.packet.BasePacket;
import lorvevel.peq.PeqManager;
import util.ByteUtils;

/**
 * Writes the path data of PeqData to NV key peqIdBaseA.
 */
public class SaveClientPathStage extends Command {
    public SaveClientPathStage(PeqManager manager) {
        super(manager);
        this.commandId = 0x0A01;
    }

    @Override
    public BasePacket buildRequest() {
        return buildPeqRequest(this.queue.getPeqPathData(), ByteUtils.shortToBytes((short) PeqManager.peqIdBaseA));
    }

    @Override
    public void handleResponse(int commandId, byte[] payload, byte status, int type) {
        if (status == 0)
            this.done = true;
        else
            this.failed = true;
    }
}
