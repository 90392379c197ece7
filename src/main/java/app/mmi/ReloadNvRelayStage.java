/*
 * Asks the partner side to reload one NV entry by wrapping an 0xa09 command that carries nvIndex
 * in a relay packet. Every reply is passed to the listener with the partner role id and its
 * commandId; only a zero status marks the request Success and sets done.
 */
package app.mmi;

import app.listener.MmiManager;
import app.packet.BasePacket;
import app.packet.MmiStatus;
import app.role.Role;
import util.ByteUtils;

public class ReloadNvRelayStage extends MmiStage {

    public short nvIndex;

    public ReloadNvRelayStage(MmiManager manager, short nvIndex) {
        super(manager);
        this.stageName = "MmiStageReloadNvRelay";
        // The index is stored when the stage is built and encoded as the request body each time
        // sendRequest runs.
        this.nvIndex = nvIndex;
        this.cmdId = 0xd01;
        this.respId = 0x5d;
        this.relayCmdId = 0xa09;
        this.relayRespId = 0x5b;
        this.isRelay = true;
    }

    @Override
    public final void sendRequest() {
        byte[] payload = ByteUtils.buildPayload(nvIndex);
        BasePacket packet = new BasePacket(
                (byte) 0x5a,
                relayCmdId,
                payload);
        packet = toRelay(packet);
        queue.offer(packet);
        pending.put(stageName, packet);
    }

    @Override
    public final void onResponse(int rawId, byte[] raw, byte commandId, int subcommandId) {
        logger.d(stageName, "MmiStageReloadNv " + (this.isRelay ? "Relay" : "") + " resp status: " + commandId);
        BasePacket packet = pending.get(stageName);
        // The listener is notified before the status check, so failures are reported as well.
        listenerManager.notifyReloadNv(
                (isRelay ? Role.PARTNER : Role.AGENT).getId(), commandId);
        if (commandId == 0) {
            packet.setStatus(MmiStatus.Success);

            this.done = true;
            this.result = 0;
        } else {
            // A nonzero status marks the request NotSend and leaves done and result as they were.
            packet.setStatus(MmiStatus.NotSend);
        }
    }
}
