/*
 * Builds a body of nvId bytes followed by the payload and sends it to the partner through a relay
 * command. A reply succeeds only when it echoes the same NV id.
 */
package mmi.stage2;

import util.Log2;
import lorvevel.mmi.MmiStageManager;
import app.role.Role;
import util.ByteUtils;
import java.io.ByteArrayOutputStream;
import app.packet.BasePacket;
import app.packet.MmiStatus;

/**
 * Writes an NV key on the partner. An inner 2573 command is wrapped by wrapRelay in an outer
 * 3329 relay command.
 */
public class SetNvkeyInfoRelayStage extends MmiStage2 {
    /**
     * Sent after the id bytes. On success it is passed to the listeners as written, not as read
     * back.
     */
    public byte[] payload;
    public short nvId;

    public SetNvkeyInfoRelayStage(MmiStageManager mmiStageManager, short nvId, byte[] byteArray) {
        super(mmiStageManager);
        this.cmdId = 3329;
        this.ackId = 93;
        this.innerCmdId = 2573;
        this.innerAckId = 91;
        this.isRelay = true;
        this.nvId = nvId;
        this.payload = byteArray;
        this.name = "MmiStageSetNvkeyInfoRelay";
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
        // The inner packet uses innerCmdId; the outer cmdId is applied only by wrapRelay.
        BasePacket cmd = new BasePacket((byte) 90, innerCmdId, finalByteArray);
        cmd = wrapRelay(cmd);
        queue.offer(cmd);
        packets.put(name, cmd);
    }

    @Override
    public final void onResponse(int respType, byte[] resp, byte status, int raceType) {
        BasePacket commandPacket;
        // Reading the length needs at least 4 response bytes.
        short respLength = ByteUtils.bytesToShort(resp[3], resp[2]);
        Log2.d(name, "resp length: " + respLength);
        Log2.d(name, "resp packet: " + ByteUtils.toHexString(resp));
        commandPacket = packets.get(name);
        // The reply is checked against the inner id 2573, not the outer 3329. The length floor of
        // 9 guarantees that bytes 7 and 8 exist.
        if (respType == 2573 && resp.length >= 9) {
            // Reads the echoed id with resp[8] as the first argument and resp[7] as the second,
            // the same order as the length above.
            short returnNvId = ByteUtils.bytesToShort(resp[8], resp[7]);
            // A wrong echoed id fails the stage even when the reply type matches.
            if (nvId != returnNvId) {
                Log2.d(name,  "NV Id does not match. queryNvId=" + nvId + " returnNvId=" + returnNvId);
                this.success = false;
                resultCode = -1;
                commandPacket.setStatus(MmiStatus.NotSend);
            } else {
                commandPacket.setStatus(MmiStatus.Success);
                this.success = true;
                resultCode = 0;
                // isRelay is set true in the constructor, so PARTNER's id is reported. Byte 6 of
                // the reply is passed along with it.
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
