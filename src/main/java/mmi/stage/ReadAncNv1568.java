/*
 * Requests a non-volatile item by its id and, when the reply reports a 12-byte payload, passes
 * those bytes on as raw data. buildPacket queues the request and stores it under tag, and
 * onResponse fetches that stored packet to record the outcome, so buildPacket has to run first.
 */
package mmi.stage;

import app.role.Role;
import mmi.MmiManager;
import app.packet.BasePacket;
import app.packet.MmiStatus;
import util.ByteUtils;

public class ReadAncNv1568 extends MmiStageCommand {
    public int nvItemId = 0xe1e0;
    public Role agent = Role.AGENT;

    public ReadAncNv1568(MmiManager mmiManager) {
        super(mmiManager);
        tag = "MmiStageReadAncNv1568";
    }

    @Override
    public final void buildPacket() {
        // The cast keeps the low 16 bits, so 0xe1e0 goes out with the same bit pattern even though
        // it is negative as a short.
        BasePacket commandPacket = buildCommand(ByteUtils.shortToBytes((short) nvItemId));

        pendingQueue.offer(commandPacket);
        packets.put(tag, commandPacket);
    }

    @Override
    public final void onResponse(int id, byte[] params, byte status, int type) {
        // Bytes 7 and 6 together give the payload length.
        short length = ByteUtils.bytesToShort(params[7], params[6]);
        log.d(tag, "resp length: " + length);

        BasePacket packet = packets.get(tag);
        // Only a length of exactly 12 counts as success. Any other length marks the packet NotSend
        // and leaves ok and result unchanged.
        if (length == 12) {
            byte[] data = new byte[length];
            // The payload starts at byte 8, so bytes 8 through 19 are copied.
            System.arraycopy(params, 8, data, 0, length);

            ok = true;
            result = 0;
            packet.setStatus(MmiStatus.Success);
            statusQueue.notifyRawData(data);
        } else {
            packet.setStatus(MmiStatus.NotSend);
        }
    }
}
