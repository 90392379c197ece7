/*
 * Sends a mode byte under opcode 0x0c with command id 2304 and marks the stored packet from the
 * reply. Unlike its sibling stages, it reads the echoed module id from bytes 6 and 7 and the
 * result code from byte 8. A reply with a different id or module returns without touching the
 * packet, ok or result.
 */
package mmi.stage;

import mmi.MmiManager;
import app.packet.BasePacket;
import app.packet.MmiStatus;
import util.ByteUtils;

public class SetShareMode extends MmiStageCommand {
    public final short opcode = 0x0c;
    public byte mode;
    public SetShareMode(MmiManager mmiManager, byte mode) {
        super(mmiManager);
        tag = "MmiStageSetShareMode";
        this.mode = mode;
        commandId = 2304;
        type = 91;
    }

    @Override
    public final void buildPacket() {
        // ByteUtils.shortToBytes turns the opcode into two bytes. They fill the first two payload
        // slots, and the mode goes third.
        byte[] cmd = ByteUtils.shortToBytes(opcode);
        byte[] commandData = new byte[3];
        System.arraycopy(cmd, 0, commandData, 0, 2);
        commandData[2] = mode;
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
        do {
            // A mismatched command id ends handling with no status change at all.
            if (id != commandId) {
                break;
            }

            // The module id built from bytes 7 and 6 must equal the opcode 0x0c.
            short module = ByteUtils.bytesToShort(params[7], params[6]);
            log.d(tag, "module id = " + module);
            if (module != opcode) {
                break;
            }

            BasePacket packet = packets.get(tag);
            // byte 8 carries the status of the request
            if (params[8] != 0) {
                log.d(tag, "status= " + ByteUtils.byteToHex(params[8]));
                packet.setStatus(MmiStatus.Error);
                result = -1;
            } else {
                packet.setStatus(MmiStatus.Success);
                // params[8] is zero on this branch, so the value passed on is always 0.
                statusQueue.notifySetShareModeStatus(params[8]);
            }

            return;
        } while (false);
    }
}
