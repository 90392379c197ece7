package mmi.stage2;

import lorvevel.mmi.MmiStageManager;
import app.role.Role;
import app.util.ByteUtils;
import java.io.ByteArrayOutputStream;
import app.packet.BasePacket;
import app.packet.MmiStatus;

/**
 * Writes an NV key on the partner. An inner 2573 command is wrapped by createRelayCmd in an outer
 * 3329 relay command.
 */
public class SetNvkeyInfoRelayStage extends MmiStage2 {
    public byte[] payload;
    public short nvId;

    public SetNvkeyInfoRelayStage(MmiStageManager mmiStageManager, short nvId, byte[] byteArray) {
        super(mmiStageManager);
        this.raceId = 3329;
        this.raceType = 93;
        this.relayRaceId = 2573;
        this.relayRaceType = 91;
        this.isRelay = true;
        this.nvId = nvId;
        this.payload = byteArray;
        this.tag = "MmiStageSetNvkeyInfoRelay";
    }

    @Override
    public final void buildCmd() {
        byte[] nvIdBytes = ByteUtils.shortToBytes(nvId);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        for(byte b: nvIdBytes) {
            byteArrayOutputStream.write(b);
        }
        byte[] payloadByte = payload;
        for(byte b: payloadByte) {
            byteArrayOutputStream.write(b);
        }
        byte[] finalByteArray = byteArrayOutputStream.toByteArray();
        // The inner packet uses relayRaceId; the outer raceId is applied only by createRelayCmd.
        BasePacket cmd = new BasePacket((byte) 90, relayRaceId, finalByteArray);
        cmd = createRelayCmd(cmd);
        cmdQueue.offer(cmd);
        cmdMap.put(tag, cmd);
    }

    @Override
    public final void parseResp(int respType, byte[] resp, byte status, int raceType) {
        mmi.packet.BasePacket commandPacket;
        short respLength = ByteUtils.bytesToShort(resp[3], resp[2]);
        logger.d(tag, "resp length: " + respLength);
        logger.d(tag, "resp packet: " + ByteUtils.toHexString(resp));
        commandPacket = cmdMap.get(tag);
        // The check is against the inner id 2573, not the outer 3329. The echoed NV id in bytes
        // 7-8 must equal nvId.
        if (respType == 2573 && resp.length >= 9) {
            short returnNvId = ByteUtils.bytesToShort(resp[8], resp[7]);
            if (nvId != returnNvId) {
                logger.d(tag,  "NV Id does not match. queryNvId=" + nvId + " returnNvId=" + returnNvId);
                this.isRespSuccess = false;
                statusCode = -1;
                commandPacket.setStatus(MmiStatus.NotSend);
            } else {
                commandPacket.setStatus(MmiStatus.Success);
                this.isRespSuccess = true;
                statusCode = 0;
                // isRelay is always true in this class, so the role reported is PARTNER.
                manager.notifySetNvkeyInfo(
                        (isRelay ? Role.PARTNER : Role.AGENT).getId(),
                        resp[6],
                        nvId,
                        payload
                );
            }
        } else {
            this.isRespSuccess = false;
            statusCode = -1;
            commandPacket.setStatus(MmiStatus.NotSend);
        }
    }
}
