/*
 * Sends a one-byte mix ratio under opcode 0x0b and, on a successful reply, reports the ratio that
 * was requested. buildPacket queues the packet and stores it under tag. onResponse looks that
 * packet up to set Success, Error or NotSend.
 */
package mmi.stage;

import mmi.MmiManager;
import app.packet.BasePacket;
import app.packet.MmiStatus;
import util.ByteUtils;

public class SetGameChatMixRatio extends MmiStageCommand {
    public byte ratio;
    public final short opcode = 0x0b;

    public SetGameChatMixRatio(MmiManager mmiManager, int ratio) {
        super(mmiManager);
        tag = "MmiStageSetGameChatMixRatio";
        // Only the low byte is kept: 300 becomes 0x2C.
        this.ratio = (byte) (ratio & 0xff);
        commandId = 11394;
        type = 91;
    }

    @Override
    public void buildPacket() {
        // The payload is opcode low byte, high byte, then ratio, giving 0B 00 followed by the
        // ratio.
        byte[] commandData = new byte[]{
                (byte) (opcode & 0xff),
                (byte) ((opcode >> 8) & 0xff),
                ratio,
        };

        BasePacket commandPacket = new BasePacket(
                (byte) 90,
                commandId,
                commandData);

        pendingQueue.offer(commandPacket);
        packets.put(tag, commandPacket);
    }

    @Override
    public void onResponse(int id, byte[] params, byte status, int type) {
        log.d(tag, "resp packet: " + ByteUtils.bytesToHex(params));
        BasePacket packet = packets.get(tag);

        do {
            // The reply must hold at least 9 bytes so that indexes 6 to 8 exist, and bytes 7 and 8
            // must repeat the opcode.
            if (id != commandId || params.length < 9 || params[7] != (byte) (opcode & 0xff)
                    || params[8] != (byte) ((opcode >> 8) & 0xff)) {
                break;
            }

            // A nonzero code in byte 6 means the device rejected the request: status Error and
            // result -1.
            if (params[6] != 0) {
                log.d(tag, "status= " + ByteUtils.byteToHex(params[6]));
                packet.setStatus(MmiStatus.Error);
                result = -1;
            } else {
                packet.setStatus(MmiStatus.Success);
                // The ratio passed on is the stored request value, not one parsed from the reply.
                statusQueue.notifyGameChatMixRatio(ratio);
            }

            return;
        } while (false);

        packet.setStatus(MmiStatus.NotSend);
        ok = false;
        result = -1;
    }
}
