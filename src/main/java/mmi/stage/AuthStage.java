package mmi.stage;

import mmi.MmiManager;
import app.packet.BasePacket;
import app.packet.MmiStatus;
import util.ByteUtils;

/**
 * Reads the share mode state: command 2305 with module 0x0c. The reply carries the module in bytes
 * 6-7, the status in byte 8 and the state in byte 9.
 */
public class AuthStage extends MmiStageCommand {
    public final short opcode = 0x0c;

    public AuthStage(MmiManager mmiManager) {
        super(mmiManager);
        tag = "MmiStageGetShareModeState";
        commandId = 2305;
        type = 91;
    }

    @Override
    public final void buildPacket() {
        BasePacket commandPacket = new BasePacket(
                (byte) 90,
                commandId,
                ByteUtils.shortToBytes(opcode));

        pendingQueue.offer(commandPacket);
        packets.put(tag, commandPacket);
    }

    @Override
    public final void onResponse(int id, byte[] params, byte status, int type) {
        log.d(tag, "resp packet: " + ByteUtils.bytesToHex(params));
        BasePacket packet = packets.get(tag);

        if (id != commandId || params.length < 10 || ByteUtils.bytesToShort(params[7], params[6]) != opcode) {
            packet.setStatus(MmiStatus.NotSend);
            ok = false;
            result = -1;
            return;
        }

        if (status == 0) {
            packet.setStatus(MmiStatus.Success);
            statusQueue.notifyShareModeState(params[9]);
        } else {
            packet.setStatus(MmiStatus.NotSend);
        }
    }
}
