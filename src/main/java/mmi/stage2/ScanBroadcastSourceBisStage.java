/*
 * Sends the one-byte sourceId directly as command 8704 for the agent role and records the reply.
 * start queues the packet and stores it under name, which onResponse then reads, so start must
 * come first. A zero status marks success and notifies listenerMgr at device level; any other
 * status sets success false and resultCode -1.
 */
package mmi.stage2;

import util.Log2;
import app.role.Role;
import java.io.ByteArrayOutputStream;
import lorvevel.mmi.MmiStageManager;
import app.packet.BasePacket;
import app.packet.MmiStatus;
import util.ByteUtils;

public class ScanBroadcastSourceBisStage extends MmiStage2 {
    public byte sourceId;
    public Role role;

    public ScanBroadcastSourceBisStage(MmiStageManager manager, byte sourceId) {
        super(manager);
        this.cmdId = 8704;
        this.sourceId = sourceId;
        this.name = "MmiStageScanBroadcastSourceBis";
        this.role = Role.AGENT;
    }


    @Override
    public final void start() {
    	ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write(sourceId);

        byte[] data = bos.toByteArray();
      BasePacket command = new BasePacket((byte) 90, cmdId, data);
      queue.offer(command);
      packets.put(name, command);
    }

    @Override
    public final void onResponse(int commandId, byte[] packet, byte statusCode, int type) {
    	// The logged length reads the bytes at indexes 3 and 2, so a reply shorter than four bytes
    	// throws before any status is set.
    	short responseLength = ByteUtils.toShort(packet[3], packet[2]);
        Log2.d(name, "resp length: " + responseLength);

        BasePacket cmd = packets.get(name);
        if (statusCode == 0) {
            success = true;
            resultCode = 0;
            cmd.setStatus(MmiStatus.Success);
            // Only success is forwarded to listenerMgr; a failure instead sets resultCode to -1 and
            // marks the packet NotSend.
            listenerMgr.notifyDeviceLevel(role, statusCode);
        } else {
            success = false;
            resultCode = -1;
            cmd.setStatus(MmiStatus.NotSend);
        }
    }
}
