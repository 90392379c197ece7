/*
 * Stops LE Audio BIS on the agent with command 0x2203 sent directly with no payload. Status 0
 * reports role AGENT through notifyDeviceRole and marks the packet Success; any other status marks
 * it NotSend and sets resultCode to -1.
 */
package mmi.stage2;

import app.role.Role;
import app.packet.BasePacket;
import app.packet.MmiStatus;
import lorvevel.mmi.MmiStageManager;
import util.ByteUtils;
import util.Log2;

public class StopLeAudioBisStage extends MmiStage2 {
    /**
     * The role for notifyDeviceRole, fixed to AGENT.
     */
    public Role role;

    public StopLeAudioBisStage(MmiStageManager manager) {
        super(manager);
        this.cmdId = 0x2203;
        this.name = "MmiStageStopLeAudioBis";
        this.role = Role.AGENT;
    }

    @Override
    public final void start() {
        BasePacket cp = new BasePacket((byte) 0x5a, cmdId, null);
        queue.offer(cp);
        packets.put(name, cp);
    }

    @Override
    public final void onResponse(int opCode, byte[] data, byte status, int type) {
        // The length field is only logged.
        short packetLength = ByteUtils.toShort(data[3], data[2]);
        Log2.d(name, "resp length: " + packetLength);

        BasePacket packet = packets.get(name);

        if (status == 0) {
            this.success = true;
            this.resultCode = 0;
            packet.setStatus(MmiStatus.Success);
            listenerMgr.notifyDeviceRole(this.role, status);
        } else {
            this.success = false;
            this.resultCode = -1;
            packet.setStatus(MmiStatus.NotSend);
        }
    }

}
