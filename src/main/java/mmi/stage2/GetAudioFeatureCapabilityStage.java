package mmi.stage2;

import lorvevel.mmi.MmiStageManager;
import app.util.ByteUtils;
import app.packet.BasePacket;
import app.packet.MmiStatus;

/**
 * Queries audio feature capability and hands everything after the 8-byte header to the manager.
 */
public class GetAudioFeatureCapabilityStage extends MmiStage2 {
    public GetAudioFeatureCapabilityStage(MmiStageManager mmiStageManager) {
        super(mmiStageManager);
        this.raceId = 3632;
        this.tag = "MmiStageGetAudioFeatureCapability";
    }

    @Override
    public final void buildCmd() {
        // The request body is a fixed 6-byte value.
        BasePacket cmd = new BasePacket((byte) 90, raceId, new byte[]{0, 1, 0, 0, 0, 0});
        cmdQueue.offer(cmd);
        cmdMap.put(tag, cmd);
    }

    @Override
    public final void parseResp(int respType, byte[] resp, byte status, int raceType) {
        mmi.packet.BasePacket commandPacket;
        logger.d(tag, "resp packet: " + ByteUtils.toHexString(resp));
        commandPacket = cmdMap.get(tag);
        // The status argument is ignored. At least 14 bytes guarantees a payload of 6 or more
        // bytes; for example, a 20-byte response yields 12 bytes.
        if (respType == raceId && resp.length >= 14) {
            commandPacket.setStatus(MmiStatus.Success);
            this.isRespSuccess = true;
            statusCode = 0;
            byte[] payload = new byte[resp.length - 8];
            System.arraycopy(resp, 8, payload, 0, resp.length - 8);
            manager.notifyAudioFeatureCapability(payload);
        } else {
            this.isRespSuccess = false;
            statusCode = -1;
            commandPacket.setStatus(MmiStatus.NotSend);
        }
    }
}
