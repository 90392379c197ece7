/*
 * Asks the partner role, through the relay wrapper, to run inner command 8708 with no payload, and
 * records the reply on this stage. start must run before onResponse, which finds the sent packet
 * under name. A zero status marks success and notifies listenerMgr for the partner; any other
 * status sets resultCode to -1 and marks the packet NotSend.
 */
package mmi.stage2;

import util.Log2;
import app.role.Role;
import lorvevel.mmi.MmiStageManager;
import app.packet.BasePacket;
import app.packet.MmiStatus;
import util.ByteUtils;

public class ResetLeAudioBisRelayStage extends MmiStage2 {
    public Role role;

    public ResetLeAudioBisRelayStage(MmiStageManager manager) {
        super(manager);
        this.cmdId = 3329;
        this.ackId = 93;     // 0x5D
        this.innerCmdId = 8708;
        this.innerAckId = 91;     // 0x5B
        this.isRelay = true;                             // Mark this as a relay command
        this.name = "MmiStageResetLeAudioBisRelay";
        this.role = Role.PARTNER;
    }


    @Override
    public final void start() {

        BasePacket command = new BasePacket((byte) 90, innerCmdId, null);
        // Only the wrapped packet is queued and stored under name, so onResponse sees the relay
        // packet.
        BasePacket relayCommand = wrapRelay(command);
        queue.offer(relayCommand);
        packets.put(name, relayCommand);
    }

    @Override
    public final void onResponse(int commandId, byte[] packet, byte statusCode, int type) {
    	// The length comes from the bytes at indexes 3 and 2 and is only logged; a reply under
    	// four bytes throws here before anything is recorded.
    	short responseLength = ByteUtils.toShort(packet[3], packet[2]);
        Log2.d(name, "resp length: " + responseLength);

        BasePacket cmd = packets.get(name);
        if (statusCode == 0) {
            success = true;
            resultCode = 0;
            cmd.setStatus(MmiStatus.Success);
            listenerMgr.notifyDeviceStatus(role, statusCode);
        } else {
            success = false;
            resultCode = -1;
            cmd.setStatus(MmiStatus.NotSend);
        }
    }
}
