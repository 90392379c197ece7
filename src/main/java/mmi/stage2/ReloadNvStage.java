/*
 * Asks the device to reload one NV key by sending command 0x0A09 with the two bytes of the id.
 * onResponse forwards the status to listeners through notifyFlag before checking it, then marks
 * the stored packet Success on status 0 or NotSend otherwise.
 */
package mmi.stage2;

import app.role.Role;
import app.packet.BasePacket;
import app.packet.MmiStatus;
import lorvevel.mmi.MmiStageManager;
import util.ByteUtils;
import util.Log2;

public class ReloadNvStage extends MmiStage2 {

    public short nvId;

    public ReloadNvStage(MmiStageManager manager, short nvId) {
        super(manager);
        name = "MmiStageReloadNv";
        this.nvId = nvId;
        cmdId = 0x0A09;
        ackId = 0X5B;
    }

    @Override
    public final void start() {
        // The id bytes are the whole payload.
        byte[] idBytes = ByteUtils.toBytes(nvId);
        BasePacket cp = new BasePacket((byte) 0x5a, cmdId, idBytes);
        queue.offer(cp);
        packets.put(name, cp);
    }

    @Override
    public final void onResponse(int opCode, byte[] data, byte status, int type) {
        Log2.d(name, "MmiStageReloadNv " + (isRelay ? "Relay" : "") + " resp status: " + status);

        BasePacket packet = packets.get(name);
        // Listeners hear every status, failures included; isRelay chooses the role id.
        listenerMgr.notifyFlag(isRelay ? Role.PARTNER.getId() : Role.AGENT.getId(), status);
        if (status == 0) {
            packet.setStatus(MmiStatus.Success);
            this.success = true;
            this.resultCode = 0;
        } else packet.setStatus(MmiStatus.NotSend);
    }
}
