package mmi.stage2;

import app.role.Role;
import lorvevel.mmi.MmiStageManager;
import app.packet.BasePacket;
import app.packet.MmiStatus;
import util.ByteUtils;

public class ResetLeAudioBisStage extends CommandCallback {
    public Role role;

    public ResetLeAudioBisStage(MmiStageManager manager) {
        super(manager);
        this.commandId = 8708;
        this.tag = "MmiStageResetLeAudioBis";
        this.role = Role.AGENT;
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
    	// The packet must hold at least four bytes or this throws; the value is only logged.
    	short responseLength = ByteUtils.toShort(packet[3], packet[2]);
        Log2.d(tag, "resp length: " + responseLength);
		BasePacket cmd = sentCommands.get(tag);
        if (statusCode == 0) {
            succeeded = true;
            resultCode = 0;
            cmd.setStatus(MmiStatus.Success);
            // Queue2 hears only about success; a failure is recorded only on this stage and the
            // packet.
            Queue2.onResetLeAudioBisResult(role, statusCode);
        } else {
            succeeded = false;
            resultCode = -1;
            cmd.setStatus(MmiStatus.NotSend);
        }
    }
}
