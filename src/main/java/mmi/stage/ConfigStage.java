package mmi.stage;

import mmi.MmiManager;
import app.packet.BasePacket;
import app.packet.MmiStatus;
import util.ByteUtils;

/**
 * Reads the sidetone level (opcode 6) under command 11395. The reply echoes the opcode in bytes
 * 7-8 and carries the level as a little-endian short in bytes 9-10.
 */
public class ConfigStage extends MmiStageCommand {
    public short opcode = 6;

    public ConfigStage(MmiManager mmiManager) {
        super(mmiManager);
        tag = "MmiStageGetSidetoneLevel";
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
            if (id != commandId || params.length < 11 || params[7] != (byte) (opcode & 0xff)
                    || params[8] != (byte) ((opcode >> 8) & 0xff)) {
                break;
            }

            if (status == 0) {
                packet.setStatus(MmiStatus.Success);
                statusQueue.notifySidetoneLevel(ByteUtils.bytesToShort(params[10], params[9]));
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
