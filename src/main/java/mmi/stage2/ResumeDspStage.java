package mmi.stage2;

import app.role.Role;
import lorvevel.mmi.MmiStageManager;
import app.packet.BasePacket;
import app.packet.MmiStatus;
import util.ByteUtils;

public class ResumeDspStage extends CommandCallback {

    public ResumeDspStage(MmiStageManager manager) {
        super(manager);
        this.commandId = 3586;
        this.tag = "MmiStageResumeDsp";
    }


    @Override
    public final void sendCommand() {
    	// No payload is sent; the command id alone selects the operation.
    	BasePacket command = new BasePacket((byte) 90, commandId, null);
    	pending.offer(command);
    	sentCommands.put(tag, command);
    }

    @Override
    public final void onResponse(int commandId, byte[] packet, byte statusCode, int length) {
    	// The packet needs at least four bytes; the value is only logged.
    	short responseLength = ByteUtils.toShort(packet[3], packet[2]);
        Log2.d(tag, "resp length: " + responseLength);

        BasePacket cmd = sentCommands.get(tag);
        succeeded = true;
        resultCode = 0;
        cmd.setStatus(MmiStatus.Success);
        Role role = isRelay ? Role.PARTNER : Role.AGENT;
        // Queue2 receives the device statusCode unchanged; this class never sets isRelay.
        Queue2.onResumeDspResult(role.getId(), statusCode);
    }
}
