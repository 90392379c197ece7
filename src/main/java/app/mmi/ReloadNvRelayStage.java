package app.mmi;

import app.listener.MmiManager;
import app.packet.BasePacket;
import app.packet.MmiStatus;
import app.role.Role;
import app.util.ByteUtils;

public class ReloadNvRelayStage extends MmiStage {

    public short nvIndex;

    public ReloadNvRelayStage(MmiManager manager, short nvIndex) {
        super(manager);
        this.mmiName = "MmiStageReloadNvRelay";
        this.nvIndex = nvIndex;
        this.directCmdId = 0xd01;
        this.directType = 0x5d;
        this.relayCmdId = 0xa09;
        this.relayType = 0x5b;
        this.relay = true;
    }

    @Override
    public final void sendRequest() {
        byte[] payload = ByteUtils.buildPayload(nvIndex);
        // The inner packet uses relayCmdId 0xa09. toRelay then wraps it in the 0xd01 outer command
        // before it is queued and stored.
        BasePacket packet = new BasePacket(
                (byte) 0x5a,
                relayCmdId,
                payload);
        packet = toRelay(packet);
        outQueue.offer(packet);
        pendingPackets.put(mmiName, packet);
    }

    @Override
    public final void onResponse(int rawId, byte[] raw, byte commandId, int subcommandId) {
        logger.d(mmiName, "MmiStageReloadNv " + (this.relay ? "Relay" : "") + " resp status: " + commandId);
        BasePacket packet = pendingPackets.get(mmiName);
        // relay is always true here, so the result is always reported for Role.PARTNER, failures
        // included.
        listenerManager.notifyReloadNv(
                (relay ? Role.PARTNER : Role.AGENT).getId(), commandId);
        // Only status 0 finishes the stage. Any other marks the packet NotSend and leaves retries
        // as they were.
        if (commandId == 0) {
            packet.setStatus(MmiStatus.Success);

            this.done = true;
            this.retries = 0;
        } else {
            packet.setStatus(MmiStatus.NotSend);
        }
    }
}
