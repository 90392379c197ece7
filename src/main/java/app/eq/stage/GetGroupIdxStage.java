package app.eq.stage;

import app.packet.BasePacket;
import java.util.Arrays;
import lorvevel.peq.PeqManager;
import util.ByteUtils;

/**
 * Reads the default path data (NV key peqIdBaseB), the group layout a reset goes back to, into
 * PeqData.
 */
public class GetGroupIdxStage extends Command {
    public GetGroupIdxStage(PeqManager manager) {
        super(manager);
        this.commandId = 0x0A00;
    }

    @Override
    public BasePacket buildRequest() {
        return buildUiDataRequest(ByteUtils.shortToBytes((short) PeqManager.peqIdBaseB));
    }

    @Override
    public void handleResponse(int commandId, byte[] payload, byte status, int type) {
        this.queue.setDefaultPeqPathData(Arrays.copyOfRange(payload, 8, payload.length));
        this.done = true;
    }
}
