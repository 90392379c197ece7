/*
 * Sends a sidetone on/off state under opcode 7 and reports that state when the device confirms it.
 * buildPacket queues a three-byte payload and stores the packet under tag. onResponse fetches it,
 * checks the echoed id, length and opcode, and then reads the result code in byte 6.
 */
package mmi.stage;

import mmi.MmiManager;
import app.packet.BasePacket;
import app.packet.MmiStatus;
import util.ByteUtils;

public class SetSidetoneState extends MmiStageCommand {
    public SetSidetoneState(MmiManager mmiManager, boolean enabled) {
        super(mmiManager);
        tag = "MmiStageSetSidetoneState";
        // The boolean is stored as 1 or 0 so it can be sent directly as the third payload byte.
        this.state = (byte) (enabled ? 1 : 0);
        commandId = 11394;
        type = 91;
    }

    @Override
    public final void buildPacket() {
        byte[] commandData = new byte[3];
        // With opcode 7 the payload is 07 00 followed by state.
        commandData[0] = (byte) opcode;
        commandData[1] = (byte) (opcode >> 8);
        commandData[2] = state;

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
            if (id != commandId || params.length < 9 || params[7] != opcode
                    || params[8] != (byte) (opcode >> 8)) {
                break;
            }

            // A nonzero result code gives Error and result -1, and ok is not changed.
            if (params[6] != 0) {
                log.d(tag, "status= " + ByteUtils.byteToHex(params[6]));
                packet.setStatus(MmiStatus.Error);
                result = -1;
            } else {
                packet.setStatus(MmiStatus.Success);
                statusQueue.notifySidetoneState(state);
            }

            return;
        } while (false);

        // Any mismatch reaches this path, marking NotSend, clearing ok and setting result to -1.
        packet.setStatus(MmiStatus.NotSend);
        ok = false;
        result = -1;
    }

    public final short opcode = 7;
    public byte state;
}
