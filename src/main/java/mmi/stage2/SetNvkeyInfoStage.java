package mmi.stage2;

import lorvevel.mmi.MmiStageManager;
import app.role.Role;
import app.util.ByteUtils;
import java.io.ByteArrayOutputStream;
import app.packet.BasePacket;
import app.packet.MmiStatus;

/**
 * Writes an NV key on the connected device. The request body is the nvId bytes followed by
 * payload.
 */
public class SetNvkeyInfoStage extends MmiStage2 {
    public byte[] payload;
    public short nvId;

    public SetNvkeyInfoStage(MmiStageManager mmiStageManager, short nvId, byte[] byteArray) {
        super(mmiStageManager);
        this.raceId = 2573;
        this.nvId = nvId;
        this.payload = byteArray;
        this.tag = "MmiStageSetNvkeyInfo";
    }

    @Override
    public final void buildCmd() {
        byte[] nvIdBytes = ByteUtils.shortToBytes(nvId);
        // Appending into a new stream gives the packet its own copy. A null payload throws at the
        // second loop.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        for(byte b: nvIdBytes) {
            byteArrayOutputStream.write(b);
        }
        byte[] payloadByte = payload;
        for(byte b: payloadByte) {
            byteArrayOutputStream.write(b);
        }
        byte[] finalByteArray = byteArrayOutputStream.toByteArray();
        BasePacket cmd = new BasePacket((byte) 90, raceId, finalByteArray);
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
        // The status argument is not checked. Success requires respType 2573, at least 9 bytes,
        // and the echoed NV id in bytes 7-8.
        if (respType == 2573 && resp.length >= 9) {
            short returnNvId = ByteUtils.bytesToShort(resp[8], resp[7]);
            // A response for a different NV id is treated as failure, even with a good length.
            if (nvId != returnNvId) {
                logger.d(tag,  "NV Id does not match. queryNvId=" + nvId + " returnNvId=" + returnNvId);
                this.isRespSuccess = false;
                statusCode = -1;
                commandPacket.setStatus(MmiStatus.NotSend);
            } else {
                commandPacket.setStatus(MmiStatus.Success);
                this.isRespSuccess = true;
                statusCode = 0;
                // The reported role is PARTNER only when isRelay is set. resp[6] is passed through
                // unchanged.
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
