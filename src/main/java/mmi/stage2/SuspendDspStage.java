/*
 * Sends command 0x0E01 directly with no payload. Every reply marks the stage and the stored packet
 * successful, and the raw status goes to listeners through notifyModeChanged.
 */
package mmi.stage2;

import app.role.Role;
import app.packet.BasePacket;
import app.packet.MmiStatus;
import lorvevel.mmi.MmiStageManager;
import util.ByteUtils;
import util.Log2;

public class SuspendDspStage extends MmiStage2 {

    public SuspendDspStage(MmiStageManager manager) {
        super(manager);
        this.cmdId = 0x0E01;
        this.name = "MmiStageSuspendDsp";
    }

    @Override
    public final void start() {
        BasePacket cp = new BasePacket((byte) 0x5a, cmdId, null);
        queue.offer(cp);
        packets.put(name, cp);
    }

    @Override
    public final void onResponse(int opCode, byte[] data, byte status, int type) {
        // Only logged; the result does not depend on it.
        short packetLength = ByteUtils.toShort(data[3], data[2]);
        Log2.d(name, "resp length: " + packetLength);

        BasePacket packet = packets.get(name);
        // No status check is made, so a non-zero status still sets success here.
        this.success = true;
        this.resultCode = 0;
        packet.setStatus(MmiStatus.Success);
        listenerMgr.notifyModeChanged(isRelay ? Role.PARTNER.getId() : Role.AGENT.getId(), status);
    }

}
