/*
 * Queries the agent's LE Audio BIS state with command 0x2208 and no payload, sent directly. On
 * status 0 the state byte at offset 7 goes to listeners with role AGENT; any other status marks
 * the packet NotSend and sets resultCode to -1.
 */
package mmi.stage2;

import app.role.Role;
import app.packet.BasePacket;
import app.packet.MmiStatus;
import lorvevel.mmi.MmiStageManager;
import util.ByteUtils;
import util.Log2;

public class GetLeAudioBisStateStage extends MmiStage2 {

    /**
     * The role passed to listeners, fixed to AGENT by the constructor.
     */
    public Role role;

    public GetLeAudioBisStateStage(MmiStageManager manager) {
        super(manager);
        this.cmdId = 0x2208;
        this.name = "MmiStageGetLeAudioBisState";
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
        // The length field is logged only and does not affect the result.
        short packetLength = ByteUtils.toShort(data[3], data[2]);
        Log2.d(name, "resp length: " + packetLength);

        BasePacket packet = packets.get(name);

        if (status == 0x00) {
            this.success = true;
            this.resultCode = 0;
            packet.setStatus(MmiStatus.Success);

            // The state sits at offset 7, the same place the relay form reads it from.
            byte state = data[7];
            listenerMgr.notifyParams(this.role, status, state);
        } else {
            this.success = false;
            this.resultCode = -1;
            packet.setStatus(MmiStatus.NotSend);
        }
    }

}
