/*
 * Sends a request that switches a feature on or off and, once the device confirms it, reports the
 * requested state onward. buildPacket queues a three-byte payload and keeps the packet under tag.
 * onResponse fetches that packet, checks that the reply echoes the command id and opcode, and sets
 * the packet's status.
 */
package mmi.stage;

import mmi.MmiManager;
import app.packet.BasePacket;
import app.packet.MmiStatus;
import util.ByteUtils;

public class SetAdvancedPassthroughStatus extends MmiStageCommand {
    public short opcode = 8;
    public boolean enabled;

    public SetAdvancedPassthroughStatus(MmiManager mmiManager, boolean enabled) {
        super(mmiManager);
        tag = "MmiStageSetAdvancedPassthroughStatus";
        this.enabled = enabled;
        commandId = 11394;
        type = 91;
    }

    @Override
    public final void buildPacket() {
        // The layout is opcode low byte, opcode high byte, then 1 or 0. With opcode 8 and enabled
        // true the payload is 08 00 01.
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

        // The do/while(false) works as a breakable block. Any mismatch breaks to the NotSend path
        // at the end, and a matching reply returns early.
        do {
            if (id != commandId || params.length < 9 || params[7] != (byte) (opcode & 0xff)
                    || params[8] != (byte) ((opcode >> 8) & 0xff)) {
                break;
            }

            // Byte 6 holds the device's result code. A nonzero code gives Error and result -1 but
            // leaves ok untouched.
            if (params[6] != 0) {
                log.d(tag, "status= " + ByteUtils.byteToHex(params[6]));
                packet.setStatus(MmiStatus.Error);
                result = -1;
            } else {
                packet.setStatus(MmiStatus.Success);
                // The value reported is the state requested here, not one read from the reply.
                statusQueue.notifyAdvancedPassthroughOnOff(enabled ? (byte) 0x01 : (byte) 0x00);
            }

            return;
        } while (false);

        packet.setStatus(MmiStatus.NotSend);
        ok = false;
        result = -1;
    }
}
