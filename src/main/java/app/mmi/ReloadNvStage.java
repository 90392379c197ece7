/*
 * Asks the directly connected device to reload one NV entry with command 0xa09 carrying nvIndex.
 * Every reply is reported to the listener with its commandId, and only a zero status marks the
 * request Success and sets done.
 */
package app.mmi;

import app.listener.MmiManager;
import app.packet.BasePacket;
import app.packet.MmiStatus;
import app.role.Role;
import util.ByteUtils;

public class ReloadNvStage extends MmiStage {

    public short nvIndex;

    public ReloadNvStage(MmiManager manager, short nvIndex) {
        super(manager);
        this.stageName = "MmiStageReloadNv";
        this.nvIndex = nvIndex;
        this.cmdId = 0xa09;
        this.respId = 0x5b;
    }

    @Override
    public final void sendRequest() {
        // nvIndex is encoded as the two-byte body when the request is sent, not in the
        // constructor.
        byte[] payload = ByteUtils.buildPayload(nvIndex);
        BasePacket packet = new BasePacket(
                (byte) 0x5a,
                cmdId,
                payload);
        queue.offer(packet);
        pending.put(stageName, packet);
    }

    @Override
    public final void onResponse(int rawId, byte[] raw, byte commandId, int subcommandId) {
        logger.d(stageName, "MmiStageReloadNv " + (this.isRelay ? "Relay" : "") + " resp status: " + commandId);
        BasePacket packet = pending.get(stageName);
        listenerManager.notifyReloadNv(
                (isRelay ? Role.PARTNER : Role.AGENT).getId(), commandId);
        if (commandId == 0) {
            packet.setStatus(MmiStatus.Success);

            this.done = true;
            this.result = 0;
        } else {
            // Failure marks the request NotSend and leaves done unset.
            packet.setStatus(MmiStatus.NotSend);
        }
    }
}
