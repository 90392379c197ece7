package mmi.stage2;

import util.Log2;
import app.role.Role;
import lorvevel.mmi.MmiStageManager;
import app.packet.BasePacket;
import app.packet.MmiStatus;
import util.ByteUtils;

public class ResumeDspRelayStage extends MmiStage2 {

    public ResumeDspRelayStage(MmiStageManager manager) {
        super(manager);
        this.cmdId = 3329;
        this.ackId = 93;     // 0x5D
        this.innerCmdId = 3586;
        this.innerAckId = 91;     // 0x5B
        this.isRelay = true;                             // Mark this as a relay command
        this.name = "MmiStageResumeDspRelay";
    }


    @Override
    public final void start() {

        BasePacket command = new BasePacket((byte) 90, innerCmdId, null);
        // Only the wrapped packet is queued and stored under name.
        BasePacket relayCommand = wrapRelay(command);
        queue.offer(relayCommand);
        packets.put(name, relayCommand);
    }

    @Override
    public final void onResponse(int commandId, byte[] packet, byte statusCode, int type) {
    	// The packet needs at least four bytes; the value is only logged.
    	short responseLength = ByteUtils.toShort(packet[3], packet[2]);
        Log2.d(name, "resp length: " + responseLength);

        BasePacket cmd = packets.get(name);
        success = true;
        resultCode = 0;
        cmd.setStatus(MmiStatus.Success);
        // isRelay is always true here, so listenerMgr is told about PARTNER with the raw statusCode.
        Role role = isRelay ? Role.PARTNER : Role.AGENT;
        listenerMgr.notifyStateChanged(role.getId(), statusCode);
    }
}
