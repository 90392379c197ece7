/*
 * Asks the partner to play one LE Audio BIS subgroup. start sends inner command 0x2202 with the
 * one-byte subgroup through the relay wrapper and records the packet by name. onResponse looks
 * only at status: 0 reports role PARTNER through notifyDeviceSelected and marks the packet
 * Success, and any other value marks it NotSend with resultCode -1.
 */
package mmi.stage2;

import app.role.Role;
import java.io.ByteArrayOutputStream;
import app.packet.BasePacket;
import app.packet.MmiStatus;
import lorvevel.mmi.MmiStageManager;
import util.ByteUtils;
import util.Log2;

public class PlayLeAudioBisSubGroupRelayStage extends MmiStage2 {
    /**
     * The subgroup index, sent as the only payload byte.
     */
    public byte subGroup;
    /**
     * The role given to notifyDeviceSelected, fixed to PARTNER.
     */
    public Role role;

    public PlayLeAudioBisSubGroupRelayStage(MmiStageManager manager, byte subGroup) {
        super(manager);
        this.cmdId = 0x0d01;
        this.ackId = 0X5D;
        this.innerCmdId = 0x2202;
        this.innerAckId = 0x5b;
        this.isRelay = true;
        this.subGroup = subGroup;
        this.name = "MmiStagePlayLeAudioBisSubGroupRelay";
        this.role = Role.PARTNER;
    }

    @Override
    public final void start() {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // ByteArrayOutputStream.write(int) keeps only the low eight bits, so the payload is
        // exactly one byte.
        os.write(this.subGroup);

        byte[] payload = os.toByteArray();
        BasePacket cp = new BasePacket((byte) 0x5a, innerCmdId, payload);
        cp = wrapRelay(cp);
        queue.offer(cp);
        packets.put(name, cp);
    }

    @Override
    public final void onResponse(int opCode, byte[] data, byte status, int type) {
        // The length is only logged; the reply body is not read.
        short packetLength = ByteUtils.toShort(data[3], data[2]);
        Log2.d(name, "resp length: " + packetLength);

        BasePacket packet = packets.get(name);

        if (status == 0) {
            this.success = true;
            this.resultCode = 0;
            packet.setStatus(MmiStatus.Success);
            listenerMgr.notifyDeviceSelected(this.role, status);
        } else {
            this.success = false;
            this.resultCode = -1;
            packet.setStatus(MmiStatus.NotSend);
        }
    }

}
