/*
 * Writes an NV key directly, with no relay wrapping. The body is the nvId bytes followed by the
 * payload, sent under cmdId 2573. A reply succeeds only when it carries the same type and echoes
 * the same id.
 */
package mmi.stage2;

import util.Log2;
import lorvevel.mmi.MmiStageManager;
import app.role.Role;
import util.ByteUtils;
import java.io.ByteArrayOutputStream;
import app.packet.BasePacket;
import app.packet.MmiStatus;

public class SetNvkeyInfoStage extends MmiStage2 {
    public byte[] payload;
    public short nvId;

    public SetNvkeyInfoStage(MmiStageManager mmiStageManager, short nvId, byte[] byteArray) {
        super(mmiStageManager);
        // cmdId goes into the packet as is. isRelay and innerCmdId are not set here.
        this.cmdId = 2573;
        this.nvId = nvId;
        this.payload = byteArray;
        this.name = "MmiStageSetNvkeyInfo";
    }

    @Override
    public final void start() {
        // The id bytes come first and the payload follows. Their byte order is whatever
        // ByteUtils.shortToBytes produces.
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
        BasePacket cmd = new BasePacket((byte) 90, cmdId, finalByteArray);
        queue.offer(cmd);
        packets.put(name, cmd);
    }

    @Override
    public final void onResponse(int respType, byte[] resp, byte status, int raceType) {
        BasePacket commandPacket;
        // The length is only logged, but reading it needs at least 4 response bytes.
        short respLength = ByteUtils.bytesToShort(resp[3], resp[2]);
        Log2.d(name, "resp length: " + respLength);
        Log2.d(name, "resp packet: " + ByteUtils.toHexString(resp));
        commandPacket = packets.get(name);
        // Requiring at least 9 bytes makes sure bytes 7 and 8, which hold the echoed id, exist.
        if (respType == 2573 && resp.length >= 9) {
            // resp[8] is passed first and resp[7] second, the same argument order as the length
            // read.
            short returnNvId = ByteUtils.bytesToShort(resp[8], resp[7]);
            // A mismatched echoed id fails the stage and sends no listener callback.
            if (nvId != returnNvId) {
                Log2.d(name,  "NV Id does not match. queryNvId=" + nvId + " returnNvId=" + returnNvId);
                this.success = false;
                resultCode = -1;
                commandPacket.setStatus(MmiStatus.NotSend);
            } else {
                commandPacket.setStatus(MmiStatus.Success);
                this.success = true;
                resultCode = 0;
                // The role id follows isRelay, which this class does not set. The listeners
                // receive the payload sent, not data from the reply.
                listenerMgr.notifyData(
                        (isRelay ? Role.PARTNER : Role.AGENT).getId(),
                        resp[6],
                        nvId,
                        payload
                );
            }
        } else {
            this.success = false;
            resultCode = -1;
            commandPacket.setStatus(MmiStatus.NotSend);
        }
    }
}
