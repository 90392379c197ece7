package mmi.stage;

import mmi.MmiManager;
import app.packet.BasePacket;
import app.packet.MmiStatus;
import util.ByteUtils;

/**
 * Reads the game mic volume (opcode 12) under command 11395. The reply echoes the opcode in bytes 7-8
 * and carries the value from byte 9.
 */
public class HandshakeStage extends MmiStageCommand {
    public short opcode = 12;

    public HandshakeStage(MmiManager mmiManager) {
        super(mmiManager);
        tag = "MmiStageGetGameMicVolume";
        commandId = 11395;
        type = 91;
    }

    @Override
    public final void buildPacket() {
        byte[] commandData = new byte[2];
        commandData[0] = (byte) (opcode & 0xff);
        commandData[1] = (byte) ((opcode >> 8) & 0xff);

        BasePacket commandPacket = new BasePacket(
                (byte) 90,
                commandId,
                commandData);

        pendingQueue.offer(commandPacket);
        packets.put(tag, commandPacket);
    }

    @Override
    public final void onResponse(int id, byte[] params, byte status, int type) {
        log.d(tag, "resp packet: " + ByteUtils.bytesToHex(params));
        BasePacket packet = packets.get(tag);

        do {
            if (id != commandId || params.length < 10 || params[7] != (byte) (opcode & 0xff)
                    || params[8] != (byte) ((opcode >> 8) & 0xff)) {
                break;
            }

            if (status == 0) {
                packet.setStatus(MmiStatus.Success);
                statusQueue.notifyStateChange(params[9]);
            } else {
                packet.setStatus(MmiStatus.NotSend);
            }

            return;
        } while (false);

        packet.setStatus(MmiStatus.NotSend);
        ok = false;
        result = -1;
    }
}
