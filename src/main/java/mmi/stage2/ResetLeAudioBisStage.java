/*
 * Sends command 8708 with no payload directly, without relay wrapping, for the agent role, and
 * records the reply. start queues the packet and stores it under name; onResponse reads it back by
 * that name, sets success and resultCode from the status byte and marks the packet.
 */
package mmi.stage2;

import util.Log2;
import app.role.Role;
import lorvevel.mmi.MmiStageManager;
import app.packet.BasePacket;
import app.packet.MmiStatus;
import util.ByteUtils;

public class ResetLeAudioBisStage extends MmiStage2 {
    public Role role;

    public ResetLeAudioBisStage(MmiStageManager manager) {
        super(manager);
        this.cmdId = 8708;
        this.name = "MmiStageResetLeAudioBis";
        this.role = Role.AGENT;
    }


    @Override
    public final void start() {
    	// A null payload is passed as is; the relay variant sends this same id as its inner
    	// command.
    	BasePacket command = new BasePacket((byte) 90, cmdId, null);
    	queue.offer(command);
    	packets.put(name, command);
    }

    @Override
    public final void onResponse(int commandId, byte[] packet, byte statusCode, int type) {
    	short responseLength = ByteUtils.toShort(packet[3], packet[2]);
        Log2.d(name, "resp length: " + responseLength);
		BasePacket cmd = packets.get(name);
        if (statusCode == 0) {
            success = true;
            resultCode = 0;
            cmd.setStatus(MmiStatus.Success);
            // listenerMgr hears only about success; a failure is recorded only on this stage and the
            // packet.
            listenerMgr.notifyDeviceStatus(role, statusCode);
        } else {
            success = false;
            resultCode = -1;
            cmd.setStatus(MmiStatus.NotSend);
        }
    }
}
