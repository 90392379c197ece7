/*
 * Sends an on/off flag plus a delay in one request and marks the stored packet from the device's
 * reply. buildPacket writes a six-byte payload, queues it and keeps it under tag. onResponse uses
 * that packet to accept only replies that carry this command id and echo opcode 1 in bytes 7 and
 * 8.
 */
package mmi.stage;

import mmi.MmiManager;
import app.packet.BasePacket;
import app.packet.MmiStatus;
import util.ByteUtils;

public class SetAutoPowerOffStatus extends MmiStageCommand {
    public short opcode = 1;
    public boolean enabled;
    public int delay;

    public SetAutoPowerOffStatus(MmiManager mmiManager, boolean enabled, int delay) {
        super(mmiManager);
        tag = "MmiStageSetAutoPowerOffStatus";
        this.enabled = enabled;
        this.delay = delay;
        commandId = 11394;
        type = 91;
    }

    @Override
    public final void buildPacket() {
        // The layout is opcode low and high byte, the enable flag, a zero byte, then delay low and
        // high byte.
        byte[] commandData = new byte[6];
        commandData[0] = (byte) (opcode & 0xff);
        commandData[1] = (byte) ((opcode >> 8) & 0xff);
        if (enabled) {
            commandData[2] = 1;
            commandData[3] = 0;
        } else {
            commandData[2] = 0;
            commandData[3] = 0;
        }

        // Only the low 16 bits of delay are sent, low byte first. For example, 600 becomes 58 02,
        // and values above 65535 wrap.
        commandData[4] = (byte) (delay & 0xff);
        commandData[5] = (byte) ((delay >> 8) & 0xff);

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
            if (id != commandId || params.length < 9 || params[7] != (byte) (opcode & 0xff)
                    || params[8] != (byte) ((opcode >> 8) & 0xff)) {
                break;
            }

            // A nonzero result code in byte 6 gives Error and result -1. ok is left as it was.
            if (params[6] != 0) {
                log.d(tag, "status= " + ByteUtils.byteToHex(params[6]));
                packet.setStatus(MmiStatus.Error);
                result = -1;
            } else {
                packet.setStatus(MmiStatus.Success);
                // On this branch params[6] is zero, so the value passed on is always 0, not the
                // requested flag or delay.
                statusQueue.notifySetAutoPowerOffStatus(params[6]);
            }

            return;
        } while (false);

        // This is reached when the id, length or echoed opcode does not match. It clears ok and
        // sets result to -1.
        packet.setStatus(MmiStatus.NotSend);
        ok = false;
        result = -1;
    }
}
