/*
 * Sends command 2569 with stageParam as a two-byte parameter directly, without relay wrapping. It
 * reports the reply status through notifyReloadNv, and only status 0 sets done and result 0.
 */
package app.cmd.mmi;

import app.listener.MmiManager;
import app.mmi.MmiStage;
import util.Log2;
import app.role.Role;
import util.ByteUtils;
import app.packet.BasePacket;
import app.packet.MmiStatus;

public class ReloadNvRequest extends MmiStage {
    public short stageParam;

    public ReloadNvRequest(MmiManager manager, short stageParam) {
        super(manager);
        this.stageName = "MmiStageReloadNv";
        this.stageParam = stageParam;
        this.cmdId = 2569;
        this.respId = 91;
    }

    @Override
    public final void sendRequest() {
        byte[] paramBytes = ByteUtils.shortToBytes(stageParam);
        BasePacket packet = new BasePacket((byte) 0x5A, cmdId, paramBytes);
        queue.offer(packet);
        pending.put(stageName, packet);
    }

    @Override
    public final void onResponse(int type, byte[] payload, byte status, int index) {
        logger.d(stageName, "MmiStageReloadNv " + (isRelay ? "Relay" : "") + " resp status: " + status);
        BasePacket packet = pending.get(stageName);
        // This constructor does not set isRelay, so the role reported here depends on the value
        // MmiStage gives that field.
        listenerManager.notifyReloadNv((isRelay ? Role.PARTNER : Role.AGENT).getId(), status);
        // A nonzero status marks the packet NotSend but leaves done and result unchanged.
        if (status == 0) {
            packet.setStatus(MmiStatus.Success);
            done = true;
            result = 0;
        } else {
            packet.setStatus(MmiStatus.NotSend);
        }
    }
}
