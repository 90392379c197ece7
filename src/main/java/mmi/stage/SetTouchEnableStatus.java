/*
 * Turns touch handling on or off with opcode 0 and, after a successful reply, sends the requested
 * state through notifyTouchOnOff, the same callback GetTouchEnableStatus feeds from the device's
 * reply. buildPacket queues the payload and keeps the packet under tag. onResponse uses that
 * packet to record the outcome.
 */
package mmi.stage;

import mmi.MmiManager;
import app.packet.BasePacket;
import app.packet.MmiStatus;
import util.ByteUtils;

public class SetTouchEnableStatus extends MmiStageCommand {
    public short opcode = 0;
    public boolean enabled;

    public SetTouchEnableStatus(MmiManager mmiManager, boolean enabled) {
        super(mmiManager);
        tag = "MmiStageSetTouchEnableStatus";
        this.enabled = enabled;
        commandId = 11394;
        type = 91;
    }

    @Override
    public final void buildPacket() {
        // With opcode 0 the payload is 00 00 followed by 1 or 0.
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
            // The reply needs at least 9 bytes, and bytes 7 and 8 must both be 00 to match this
            // opcode.
            if (id != commandId || params.length < 9 || params[7] != (byte) (opcode & 0xff)
                    || params[8] != (byte) ((opcode >> 8) & 0xff)) {
                break;
            }

            // Byte 6 is the result code. Nonzero gives Error and result -1 but leaves ok alone.
            if (params[6] != 0) {
                log.d(tag, "status= " + ByteUtils.byteToHex(params[6]));
                packet.setStatus(MmiStatus.Error);
                result = -1;
            } else {
                packet.setStatus(MmiStatus.Success);
                // The reported state comes from enabled, not from the reply.
                statusQueue.notifyTouchOnOff(enabled ? (byte) 0x01 : (byte) 0x00);
            }

            return;
        } while (false);

        packet.setStatus(MmiStatus.NotSend);
        ok = false;
        result = -1;
    }
}
