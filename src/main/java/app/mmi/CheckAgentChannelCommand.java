/*
 * Sends an empty request. On a successful reply it turns byte 7 into DEFAULT_FLAG, which the
 * key-map stages pass to MessageCodec.setFlags and which manager.applyAgentChannel also receives.
 */
package app.mmi;

import app.listener.MmiManager;
import app.packet.BasePacket;
import app.packet.MmiStatus;

public class CheckAgentChannelCommand extends MmiStage {

    public CheckAgentChannelCommand(MmiManager manager) {
        super(manager);
        cmdId = 3284;
        respId = 0x5b;
    }

    @Override
    public final void sendRequest() {
        BasePacket packet = new BasePacket((byte) 90, cmdId, null);
        queue.offer(packet);
        pending.put("MmiStageCheckAgentChannel", packet);
    }

    @Override
    public final void onResponse(int cmdId, byte[] payload, byte type, int status) {
        // Replies whose status is not 0x5b are ignored entirely, and the pending packet's status
        // stays untouched.
        if (status != 0x5b) return;

        logger.d("MmiStageCheckAgentChannel", "resp status: " + type);
        BasePacket current = pending.get("MmiStageCheckAgentChannel");
        if (type == 0) {
            current.setStatus(MmiStatus.Success);
            byte result = payload[7];
            // Only a value of exactly 1 sets the flag; 0 or any other byte clears it.
            DEFAULT_FLAG = result == 1;
            manager.applyAgentChannel(DEFAULT_FLAG);
        } else {
            current.setStatus(MmiStatus.NotSend);
        }
    }
}
