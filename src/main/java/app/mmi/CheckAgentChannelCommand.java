package app.mmi;

import app.listener.MmiManager;
import app.packet.BasePacket;
import app.packet.MmiStatus;

public class CheckAgentChannelCommand extends MmiStage {

    public CheckAgentChannelCommand(MmiManager manager) {
        super(manager);
        commandId = 3284;
        requestType = 0x5b;
    }

    @Override
    public final void queueCommand() {
        // The request carries no payload.
        BasePacket packet = new BasePacket((byte) 90, commandId, null);
        queue.offer(packet);
        // The fixed key must match the one read in onResponse; stageName is not used here.
        stageMap.put("MmiStageCheckAgentChannel", packet);
    }

    @Override
    public final void onResponse(int commandId, byte[] payload, byte type, int status) {
        // Only a status of 0x5B is handled; anything else is ignored.
        if (status != 0x5b) return;

        logger.d("MmiStageCheckAgentChannel", "resp status: " + type);
        BasePacket current = stageMap.get("MmiStageCheckAgentChannel");
        if (type == 0) {
            current.setStatus(MmiStatus.Success);
            byte result = payload[7];
            // Byte 7 equal to 1 means agent channel; any other value clears it.
            agentChannel = result == 1;
            manager.applyAgentChannel(agentChannel);
        } else {
            current.setStatus(MmiStatus.NotSend);
        }
    }
}
