/*
 * Sends command 3586 with no payload directly and treats any reply as success. start queues the
 * packet and stores it under name for onResponse to look up, so start must run first.
 */
package mmi.stage2;

import util.Log2;
import app.role.Role;
import lorvevel.mmi.MmiStageManager;
import app.packet.BasePacket;
import app.packet.MmiStatus;
import util.ByteUtils;

public class ResumeDspStage extends MmiStage2 {

    public ResumeDspStage(MmiStageManager manager) {
        super(manager);
        this.cmdId = 3586;
        this.name = "MmiStageResumeDsp";
    }


    @Override
    public final void start() {
    	BasePacket command = new BasePacket((byte) 90, cmdId, null);
    	queue.offer(command);
    	packets.put(name, command);
    }

    @Override
    public final void onResponse(int commandId, byte[] packet, byte statusCode, int type) {
    	short responseLength = ByteUtils.toShort(packet[3], packet[2]);
        Log2.d(name, "resp length: " + responseLength);

        BasePacket cmd = packets.get(name);
        // success, resultCode and the packet status are set whatever statusCode holds; a nonzero
        // status is seen only by listenerMgr.
        success = true;
        resultCode = 0;
        cmd.setStatus(MmiStatus.Success);
        Role role = isRelay ? Role.PARTNER : Role.AGENT;
        // listenerMgr receives the device statusCode unchanged; this class never sets isRelay.
        listenerMgr.notifyStateChanged(role.getId(), statusCode);
    }
}
