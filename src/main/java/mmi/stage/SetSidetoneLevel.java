/*
 * Sends a 16-bit sidetone level under opcode 6 and reports the requested level once the device
 * accepts it. buildPacket queues the packet and stores it under tag. onResponse fetches it to set
 * Success, Error or NotSend.
 */
package mmi.stage;

import mmi.MmiManager;
import app.packet.BasePacket;
import app.packet.MmiStatus;
import util.ByteUtils;

public class SetSidetoneLevel extends MmiStageCommand {
    public SetSidetoneLevel(MmiManager mmiManager, short level) {
        super(mmiManager);
        tag = "MmiStageSetSidetoneLevel";
        this.level = level;
        commandId = 11394;
        type = 91;
    }

    @Override
    public final void buildPacket() {
        byte[] commandData = new byte[4];
        // The payload is opcode low and high byte, then level low and high byte. For example,
        // level 300 gives 06 00 2C 01.
        commandData[0] = (byte) opcode;
        commandData[1] = (byte) (opcode >> 8);
        commandData[2] = (byte) (level & 0xff);
        commandData[3] = (byte) ((level >> 8) & 0xff);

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
            // params[7] is compared to opcode after widening. Opcode 6 fits in one byte, so this
            // matches a reply byte of 06.
            if (id != commandId || params.length < 9 || params[7] != opcode
                    || params[8] != (byte) (opcode >> 8)) {
                break;
            }

            // A nonzero code in byte 6 gives Error and result -1, with ok untouched.
            if (params[6] != 0) {
                log.d(tag, "status= " + ByteUtils.byteToHex(params[6]));
                packet.setStatus(MmiStatus.Error);
                result = -1;
            } else {
                packet.setStatus(MmiStatus.Success);
                // The level reported is the one requested.
                statusQueue.notifySidetoneLevel(level);
            }

            return;
        } while (false);

        packet.setStatus(MmiStatus.NotSend);
        ok = false;
        result = -1;
    }

    /**
     * These fields sit after the methods but are still initialized before the constructor body
     * assigns level.
     */
    public final short opcode = 6;
    public short level;
}
