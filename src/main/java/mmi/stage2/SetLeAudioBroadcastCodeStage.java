/*
 * Sends the bytes of broadcastCode directly as command 8713 for the agent role and records the
 * reply. start copies the array into the payload, queues the packet and stores it under name;
 * onResponse reads that entry back, so start must run first. A zero status marks success and
 * notifies listenerMgr through notifyDeviceUpdate; any other status sets resultCode to -1.
 */
package mmi.stage2;

import util.Log2;
import app.role.Role;
import java.io.ByteArrayOutputStream;
import lorvevel.mmi.MmiStageManager;
import app.packet.BasePacket;
import app.packet.MmiStatus;
import util.ByteUtils;

public class SetLeAudioBroadcastCodeStage extends MmiStage2 {
    public byte[] broadcastCode;
    public Role role;

    public SetLeAudioBroadcastCodeStage(MmiStageManager manager, byte[] broadcastCode) {
        super(manager);
        this.cmdId = 8713;
        this.broadcastCode = broadcastCode;
        this.name = "MmiStageSetLeAudioBroadcastCode";
        this.role = Role.AGENT;
    }


    @Override
    public final void start() {
    	ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Each byte is copied unchanged in array order; an empty array gives an empty payload and
		// a null one throws here.
		for(byte value: this.broadcastCode) {
			bos.write(value);
		}

    	byte[] data = bos.toByteArray();
    	BasePacket command = new BasePacket((byte) 90, cmdId, data);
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
            // Only success reaches listenerMgr; a failure sets resultCode to -1 and marks the packet
            // NotSend.
            listenerMgr.notifyDeviceUpdate(role, statusCode);
        } else {
            success = false;
            resultCode = -1;
            cmd.setStatus(MmiStatus.NotSend);
        }
    }
}
