/*
 * Queries the current status with command 0xe26 and flag 13, then turns the reply into an
 * AncStatus for listeners. The request is stored under tag so that onResponse can mark it Success
 * or NotSend. A reply must be at least 13 bytes long, with 0 at byte 6 and the flag echoed at byte
 * 7.
 */
package app.anc;

import lorvevel.anc.AncManager;
import util.ByteUtils;
import lorvevel.data.AncStatus;
import app.packet.BasePacket;
import app.packet.MmiStatus;

public class FullAdaptiveAncStatusCommand extends AncStageCommand {
    public byte flagByte = 13;

    public FullAdaptiveAncStatusCommand(AncManager ancManager) {
        super(ancManager);
        tag = "AncStageGetFullAdaptiveAncStatus";
        commandId = 0xe26;
        packetType = 91;
    }

    @Override
    public final void queuePacket() {
        byte[] data = {0x00, flagByte, (byte) 0x00, (byte) 0x00};
        BasePacket clone = new BasePacket((byte) 0x5a, commandId, data);
        commandQueue.offer(clone);
        packets.put(tag, clone);
    }

    @Override
    public final void onResponse(int id, byte[] data, byte statusCode, int type) {
        logger.d(tag, "resp packet: " + ByteUtils.toHexString(data));
        BasePacket original = packets.get(tag);
        if(id != commandId ||
                data.length < 13 ||
                data[6] != 0x00 ||
                data[7] != flagByte) {
            this.success = false;
            result = -1;
            original.setStatus(MmiStatus.NotSend);
            return;
        }
        AncStatus status;
        byte mode = data[8];
        // Mode 2 builds the status from bytes 8, 9 and 12 only. Other modes also pass bytes 11 and
        // 10, in that order.
        if(mode == 2)
            status = new AncStatus(mode, data[9], data[12]);
        else
            status = new AncStatus(mode, data[9], data[11], data[10], data[12]);
        original.setStatus(MmiStatus.Success);
        this.success = true;
        result = 0;

        // Byte 6 is always 0 at this point because of the check above.
        listenerManager.notifyFullAdaptiveAncStatus(data[6], status);
    }
}
