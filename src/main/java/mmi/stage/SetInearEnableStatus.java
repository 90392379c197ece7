/*
 * Turns a feature on or off with opcode 2 and reports the requested state through notifyIrOnOff
 * when the device accepts. buildPacket writes opcode plus flag, queues the packet and keeps it
 * under tag. onResponse fetches it to record the outcome. Replies whose id, length or echoed
 * opcode differ mark the packet NotSend.
 */
package mmi.stage;

import mmi.MmiManager;
import app.packet.BasePacket;
import app.packet.MmiStatus;
import util.ByteUtils;

public class SetInearEnableStatus extends MmiStageCommand {
    public short opcode = 2;
    public boolean enabled;

    public SetInearEnableStatus(MmiManager mmiManager, boolean enabled) {
        super(mmiManager);
        tag = "MmiStageSetInearEnableStatus";
        this.enabled = enabled;
        commandId = 11394;
        type = 91;
    }

    @Override
    public final void buildPacket() {
        // For enabled true the three bytes are 02 00 01, and for false they are 02 00 00.
        byte[] commandData = new byte[3];
        commandData[0] = (byte) (opcode & 0xff);
        commandData[1] = (byte) ((opcode >> 8) & 0xff);
        if (enabled) {
            commandData[2] = 1;
        } else {
            commandData[2] = 0;
        }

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
            // Bytes 7 and 8 must repeat the opcode low and high bytes, and at least 9 bytes are
            // needed to read them and byte 6.
            if (id != commandId || params.length < 9 || params[7] != (byte) (opcode & 0xff)
                    || params[8] != (byte) ((opcode >> 8) & 0xff)) {
                break;
            }

            // Byte 6 is the result code. Nonzero gives Error and result -1, but ok keeps its
            // value.
            if (params[6] != 0) {
                log.d(tag, "status= " + ByteUtils.byteToHex(params[6]));
                packet.setStatus(MmiStatus.Error);
                result = -1;
            } else {
                packet.setStatus(MmiStatus.Success);
                // The reported value comes from enabled, not from the reply.
                statusQueue.notifyIrOnOff(enabled ? (byte) 0x01 : (byte) 0x00);
            }

            return;
        } while (false);

        packet.setStatus(MmiStatus.NotSend);
        ok = false;
        result = -1;
    }
}
