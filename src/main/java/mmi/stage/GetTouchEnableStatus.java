package mmi.stage;

import mmi.MmiManager;
import app.packet.BasePacket;
import app.packet.MmiStatus;
import util.ByteUtils;

/**
 * Reads the touch-enable flag. Opcode 0 goes out as two little-endian bytes (00 00) under command
 * 11395.
 */
public class GetTouchEnableStatus extends MmiStageCommand {
    public short opcode = 0;

    public GetTouchEnableStatus(MmiManager mmiManager) {
        super(mmiManager);
        tag = "MmiStageGetTouchEnableStatus";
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
            // bytes 7-8 echo the opcode of the request
            if (id != commandId || params.length < 10 || params[7] != (byte) (opcode & 0xff)
                    || params[8] != (byte) ((opcode >> 8) & 0xff)) {
                break;
            }

            // A zero status means success. Byte 9 is forwarded as the device's current touch
            // state.
            if (status == 0) {
                packet.setStatus(MmiStatus.Success);
                statusQueue.notifyTouchOnOff(params[9]);
            } else {
                // A nonzero status only marks the packet NotSend. It leaves ok and result
                // unchanged.
                packet.setStatus(MmiStatus.NotSend);
            }

            return;
        } while (false);

        // An id, length or opcode mismatch clears ok and sets result to -1.
        packet.setStatus(MmiStatus.NotSend);
        ok = false;
        result = -1;
    }
}
