/*
 * Queries the pass-through gain for module 7 on command 0x901 and reports the 16-bit gain to the
 * listener manager. A reply counts only if it echoes the module id in bytes 6 and 7; the stage is
 * marked done only when commandId is zero, but the gain is reported in both cases.
 */
package app.mmi;

import app.listener.MmiManager;
import app.packet.BasePacket;
import app.packet.MmiStatus;
import util.ByteUtils;

public class GetPassThruGainStage extends MmiStage {

    /**
     * Sent as the request body and compared with the module id echoed in the reply.
     */
    public final short moduleId = 7;

    public GetPassThruGainStage(MmiManager manager) {
        super(manager);
        this.stageName = "MmiStageGetPassThruGain";
        this.cmdId = 0x901;
        this.respId = 0x5b;
    }

    @Override
    public final void sendRequest() {
        byte[] body = ByteUtils.buildPayload(moduleId);
        BasePacket packet = new BasePacket((byte) 0x5a, cmdId, body);
        queue.offer(packet);
        pending.put(stageName, packet);
    }

    @Override
    public final void onResponse(int rawId, byte[] raw, byte commandId, int subcommandId) {
        logger.d(stageName, "resp packet: " + ByteUtils.toHex(raw));
        if (rawId != 0x901) return;
        // Bytes 9 and 10 hold the gain and byte 8 must be zero, so at least 11 bytes are required.
        if (raw.length < 11) return;
        if (raw[8] != 0) return;

        short moduleRaw = ByteUtils.bytesToShort(raw[7], raw[6]);
        logger.d(stageName, "module id = " + moduleRaw);
        // A reply carrying another module id, such as a game-mode reply on the same command, is
        // ignored.
        if (moduleRaw != moduleId) return;

        short gain = ByteUtils.bytesToShort(raw[10], raw[9]);
        BasePacket packet = pending.get(stageName);
        if (commandId == 0) {
            packet.setStatus(MmiStatus.Success);
            this.done = true;
            this.result = 0;
        } else {
            // On a nonzero commandId the request is marked NotSend, done stays unset, and the gain
            // below is still reported.
            packet.setStatus(MmiStatus.NotSend);
        }
        listenerManager.notifyGetPassThruGain(gain);
    }
}
