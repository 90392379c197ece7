package mmi.stage2;

import app.role.Role;
import java.io.ByteArrayOutputStream;
import lorvevel.mmi.MmiStageManager;
import app.packet.BasePacket;
import app.packet.MmiStatus;
import util.ByteUtils;

public class SetLeAudioBroadcastCodeStage extends CommandCallback {
    public byte[] broadcastCode;
    public Role role;

    public SetLeAudioBroadcastCodeStage(MmiStageManager manager, byte[] broadcastCode) {
        super(manager);
        this.commandId = 8713;
        this.broadcastCode = broadcastCode;
        this.tag = "MmiStageSetLeAudioBroadcastCode";
        this.role = Role.AGENT;
    }


    @Override
    public final void sendCommand() {
    	ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Bytes are copied in order, so the payload equals broadcastCode. An empty array yields an
		// empty payload, and null throws here.
		for(byte value: this.broadcastCode) {
			bos.write(value);
		}

    	byte[] data = bos.toByteArray();
    	BasePacket command = new BasePacket((byte) 90, commandId, data);
    	pending.offer(command);
    	sentCommands.put(tag, command);
    }

    @Override
    public final void onResponse(int commandId, byte[] packet, byte statusCode, int length) {
    	// The packet needs at least four bytes; the value is only logged.
    	short responseLength = ByteUtils.toShort(packet[3], packet[2]);
        Log2.d(tag, "resp length: " + responseLength);

		BasePacket cmd = sentCommands.get(tag);
        if (statusCode == 0) {
            succeeded = true;
            resultCode = 0;
            cmd.setStatus(MmiStatus.Success);
            // Only success reaches Queue2; a failure sets resultCode to -1 and marks the packet
            // NotSend.
            Queue2.onSetLeAudioBroadcastCodeResult(role, statusCode);
        } else {
            succeeded = false;
            resultCode = -1;
            cmd.setStatus(MmiStatus.NotSend);
        }
    }
}
