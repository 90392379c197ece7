/*
 * Sends inner command 0x0E01 with no payload through the relay wrapper. onResponse marks the stage
 * successful for every reply, whatever its status, and passes the status on through
 * notifyModeChanged with the partner role id.
 */
package mmi.stage2;

import app.role.Role;
import app.packet.BasePacket;
import app.packet.MmiStatus;
import lorvevel.mmi.MmiStageManager;
import util.ByteUtils;
import util.Log2;

public class SuspendDspRelayStage extends MmiStage2 {

    public SuspendDspRelayStage(MmiStageManager manager) {
        super(manager);
        this.cmdId = 0x0d01;
        this.ackId = 0X5D;

        this.innerCmdId = 0x0E01;
        this.innerAckId = 0x5b;
        this.isRelay = true;

        this.name = "MmiStageSuspendDspRelay";
    }

    @Override
    public final void start() {
        BasePacket cp = new BasePacket((byte) 0x5a, innerCmdId, null);
        cp = wrapRelay(cp);
        queue.offer(cp);
        packets.put(name, cp);
    }

    @Override
    public final void onResponse(int opCode, byte[] data, byte status, int type) {
        // The length is logged only and plays no part in the result.
        short packetLength = ByteUtils.toShort(data[3], data[2]);
        Log2.d(name, "resp length: " + packetLength);

        BasePacket packet = packets.get(name);
        // Status is not checked; it reaches listeners unchanged in the call below.
        this.success = true;
        this.resultCode = 0;
        packet.setStatus(MmiStatus.Success);
        listenerMgr.notifyModeChanged(isRelay ? Role.PARTNER.getId() : Role.AGENT.getId(), status);
    }

}
