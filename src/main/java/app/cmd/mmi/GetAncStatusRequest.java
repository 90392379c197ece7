/*
 * Queries ANC status by sending command 2305 with moduleId as a two-byte parameter. A reply counts
 * only if its type matches cmdId, its byte 8 is zero and it echoes the same module id. It then
 * yields the mode byte and an optional second value, which go to notifyAncStatus.
 */
package app.cmd.mmi;

import app.listener.MmiManager;
import app.mmi.MmiStage;
import util.Log2;
import util.ByteUtils;
import app.packet.BasePacket;
import app.packet.MmiStatus;

public class GetAncStatusRequest extends MmiStage {

    /**
     * The module id is sent in the request and compared against the id read back from the reply.
     */
    public final short moduleId = 5;

    public GetAncStatusRequest(MmiManager manager) {
        super(manager);
        this.cmdId = 2305;
        this.respId = 91;
    }

    @Override
    public final void sendRequest() {
        byte[] paramBytes = ByteUtils.shortToBytes(moduleId);
        BasePacket packet = new BasePacket((byte) 0x5A, cmdId, paramBytes);
        queue.offer(packet);
        pending.put(stageName, packet);
    }

    @Override
    public final void onResponse(int type, byte[] cmdPacket, byte status, int index) {
        logger.d(stageName, "MmiStageGetAncStatus resp packet: " + ByteUtils.bytesToHex(cmdPacket));
        BasePacket packet = pending.get(stageName);
        if (type != cmdId) {
            return;
        }
        // A nonzero byte 8 marks the packet NotSend but leaves done and result as they were.
        if (cmdPacket[8] != 0x00) {
            packet.setStatus(MmiStatus.NotSend);
            return;
        }
        // The echoed id is assembled by ByteUtils.bytesToShort from bytes 7 and 6, in that
        // argument order.
        short id = ByteUtils.bytesToShort(cmdPacket[7], cmdPacket[6]);
        logger.d(stageName, "module id = " + id);
        // A reply carrying a different module id is ignored without touching the packet status.
        if (id != moduleId) {
            return;
        }
        done = true;
        result = 0;
        packet.setStatus(MmiStatus.Success);
        byte ancMode = cmdPacket[9];
        // A reply of 12 or more bytes supplies the second value from bytes 11 and 10. A shorter
        // one, for example 10 bytes, reports 100 instead.
        if (cmdPacket.length >= 12) {
            short adaptiveTransparency = ByteUtils.bytesToShort(cmdPacket[11], cmdPacket[10]);
            listenerManager.notifyAncStatus(ancMode, adaptiveTransparency);
        } else {
            listenerManager.notifyAncStatus(ancMode, (short) 100);
        }
    }
}
