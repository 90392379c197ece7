/*
 * Asks the partner to stop LE Audio BIS by sending inner command 0x2203 with no payload through
 * the relay wrapper. On status 0 listeners get role PARTNER through notifyDeviceRole and the
 * packet is marked Success; any other status marks it NotSend and sets resultCode to -1.
 */
package mmi.stage2;

import app.role.Role;
import app.packet.BasePacket;
import app.packet.MmiStatus;
import lorvevel.mmi.MmiStageManager;
import util.ByteUtils;
import util.Log2;

public class StopLeAudioBisRelayStage extends MmiStage2 {
    /**
     * The role reported to listeners, set to PARTNER.
     */
    public Role role;

    public StopLeAudioBisRelayStage(MmiStageManager manager) {
        super(manager);
        this.cmdId = 0x0d01;
        this.ackId = 0X5D;
        this.innerCmdId = 0x2203;
        this.innerAckId = 0x5b;
        this.isRelay = true;

        this.name = "MmiStageStopLeAudioBisRelay";
        this.role = Role.PARTNER;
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
        // The length is logged only.
        short packetLength = ByteUtils.toShort(data[3], data[2]);
        Log2.d(name, "resp length: " + packetLength);

        BasePacket packet = packets.get(name);

        if (status == 0) {
            this.success = true;
            this.resultCode = 0;
            packet.setStatus(MmiStatus.Success);
            // The status passed here is always 0 on this path.
            listenerMgr.notifyDeviceRole(this.role, status);
        } else {
            this.success = false;
            this.resultCode = -1;
            packet.setStatus(MmiStatus.NotSend);
        }
    }

}
