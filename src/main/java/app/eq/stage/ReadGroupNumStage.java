package app.eq.stage;

import app.packet.BasePacket;
import java.util.Arrays;
import lorvevel.peq.PeqManager;
import util.ByteUtils;

/**
 * Reads the path data (NV key peqIdBaseA) into PeqData; its record count is the number of EQ
 * groups.
 */
public class ReadGroupNumStage extends Command {
    public ReadGroupNumStage(PeqManager manager) {
        super(manager);
        this.commandId = 0x0A00;
    }

    @Override
    public BasePacket buildRequest() {
        return buildUiDataRequest(ByteUtils.shortToBytes((short) PeqManager.peqIdBaseA));
    }

    @Override
    public void handleResponse(int commandId, byte[] payload, byte status, int type) {
        byte[] data = Arrays.copyOfRange(payload, 8, payload.length);
        this.queue.setPeqPathData(data);
        this.manager.setPeqGroupNum(data.length < 2 ? 0 : ByteUtils.bytesToInt(data[1], data[0]));
        this.done = true;
    }
}
