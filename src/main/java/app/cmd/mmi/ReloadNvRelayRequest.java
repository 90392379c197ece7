/*
 * Wraps command 2569, carrying stageParam as two bytes, into a relay packet with toRelay and
 * queues that wrapper. The constructor stores 3329/93 as the outer ids and 2569/91 as the relay
 * ids. The reply status is reported through notifyReloadNv; status 0 also sets done and result 0.
 */
package app.cmd.mmi;

import app.listener.MmiManager;
import app.mmi.MmiStage;
import util.Log2;
import app.role.Role;
import util.ByteUtils;
import app.packet.BasePacket;
import app.packet.MmiStatus;

public class ReloadNvRelayRequest extends MmiStage {

    public short stageParam;

    public ReloadNvRelayRequest(MmiManager manager, short stageParam) {
        super(manager);
        this.stageName = "MmiStageReloadNvRelay";
        this.stageParam = stageParam;
        this.cmdId = 3329;
        this.respId = 93;
        this.relayCmdId = 2569;
        this.relayRespId = 91;
        this.isRelay = true;
    }

    @Override
    public final void sendRequest() {
        byte[] paramBytes = ByteUtils.shortToBytes(stageParam);
        // The inner packet uses relayCmdId, not cmdId; cmdId 3329 is kept only in the stage
        // fields.
        BasePacket packet = new BasePacket((byte) 0x5A, relayCmdId, paramBytes);
        BasePacket relayPacket = toRelay(packet);
        queue.offer(relayPacket);
        // Pending holds the relay wrapper, so onResponse sets its status on the wrapper rather
        // than on the inner packet.
        pending.put(stageName, relayPacket);
    }

    @Override
    public final void onResponse(int type, byte[] payload, byte status, int index) {
        logger.d(stageName, "MmiStageReloadNv " + (isRelay ? "Relay" : "") + " resp status: " + status);
        BasePacket packet = pending.get(stageName);
        // Because the constructor sets isRelay, the reported role is PARTNER unless that flag is
        // cleared later.
        listenerManager.notifyReloadNv((isRelay ? Role.PARTNER : Role.AGENT).getId(), status);
        if (status == 0) {
            packet.setStatus(MmiStatus.Success);
            done = true;
            result = 0;
        } else {
            packet.setStatus(MmiStatus.NotSend);
        }
    }
}
