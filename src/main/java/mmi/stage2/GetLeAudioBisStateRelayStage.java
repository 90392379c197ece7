/*
 * Queries the partner's LE Audio BIS state by sending inner command 0x2208 with no payload through
 * the relay wrapper. onResponse takes the state from byte 7 of the reply and reports it with role
 * PARTNER. A non-zero status marks the stored packet NotSend and sets resultCode to -1.
 */
package mmi.stage2;

import app.role.Role;
import app.packet.BasePacket;
import app.packet.MmiStatus;
import lorvevel.mmi.MmiStageManager;
import util.ByteUtils;
import util.Log2;

public class GetLeAudioBisStateRelayStage extends MmiStage2 {

    /**
     * The role reported to listeners, fixed to PARTNER by the constructor.
     */
    public Role role;

    public GetLeAudioBisStateRelayStage(MmiStageManager manager) {
        super(manager);
        this.cmdId = 0x0D01;
        this.ackId = 0X5D;
        this.innerCmdId = 0x2208;
        this.innerAckId = 0x5b;
        this.isRelay = true;

        this.name = "MmiStageGetLeAudioBisStateRelay";
        role = Role.PARTNER;
    }

    @Override
    public final void start() {
        BasePacket cp = new BasePacket((byte) 0x5a, innerCmdId, null);
        // The wrapped packet, not the inner one, is queued and stored under name for onResponse.
        cp = wrapRelay(cp);
        queue.offer(cp);
        packets.put(name, cp);
    }

    @Override
    public final void onResponse(int opCode, byte[] data, byte status, int type) {
        // The length from bytes 2 and 3 is only logged; the outcome depends on status alone.
        short packetLength = ByteUtils.toShort(data[3], data[2]);
        Log2.d(name, "resp length: " + packetLength);

        BasePacket packet = packets.get(name);

        // On status 0 the role, status and state byte go to listeners, as in the direct query.
        if (status == 0x00) {
            this.success = true;
            this.resultCode = 0;
            packet.setStatus(MmiStatus.Success);
            listenerMgr.notifyParams(this.role, status, data[7]);

        } else {
            this.success = false;
            this.resultCode = -1;
            packet.setStatus(MmiStatus.NotSend);
        }
    }

}
