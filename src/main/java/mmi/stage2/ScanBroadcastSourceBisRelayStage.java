/*
 * Sends the one-byte sourceId to the partner role as inner command 8704, wrapped for relay under
 * outer command 3329, and records the reply. start builds, wraps, queues and stores the packet
 * under name; onResponse finds it there, so the two must run in that order. Only a zero status
 * notifies listenerMgr, through notifyDeviceLevel for the partner role.
 */
package mmi.stage2;

import util.Log2;
import app.role.Role;
import java.io.ByteArrayOutputStream;
import lorvevel.mmi.MmiStageManager;
import app.packet.BasePacket;
import app.packet.MmiStatus;
import util.ByteUtils;

public class ScanBroadcastSourceBisRelayStage extends MmiStage2 {
    public byte sourceId;
    public Role role;

    public ScanBroadcastSourceBisRelayStage(MmiStageManager manager, byte sourceId) {
        super(manager);
        this.cmdId = 3329;
        this.ackId = 93;
        this.innerCmdId = 8704;
        this.innerAckId = 91;
        this.isRelay = true;
        this.name = "MmiStageScanBroadcastSourceBisRelay";
        this.role = Role.PARTNER;
        this.sourceId = sourceId;
    }


    @Override
    public final void start() {
    	ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // write keeps only the low eight bits of the int, so a negative sourceId such as -1 goes
        // out as the single byte 0xFF.
        bos.write(sourceId);

        byte[] data = bos.toByteArray();
      // This is the same one-byte payload as the direct stage, but sent under innerCmdId and
      // then wrapped; only the wrapped packet is tracked.
      BasePacket command = new BasePacket((byte) 90, innerCmdId, data);
      BasePacket relayCommand = wrapRelay(command);
      queue.offer(relayCommand);
      packets.put(name, relayCommand);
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
            listenerMgr.notifyDeviceLevel(role, statusCode);
        } else {
            success = false;
            resultCode = -1;
            cmd.setStatus(MmiStatus.NotSend);
        }
    }
}
