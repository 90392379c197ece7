package mmi.stage2;

import app.role.Role;
import java.io.ByteArrayOutputStream;
import lorvevel.mmi.MmiStageManager;
import app.packet.BasePacket;
import app.packet.MmiStatus;
import util.ByteUtils;

public class ScanBroadcastSourceBisStage extends CommandCallback {
    public byte sourceId;
    public Role role;

    public ScanBroadcastSourceBisStage(MmiStageManager manager, byte sourceId) {
        super(manager);
        this.commandId = 8704;
        this.sourceId = sourceId;
        this.tag = "MmiStageScanBroadcastSourceBis";
        this.role = Role.AGENT;
    }


    @Override
    public final void sendCommand() {
    	ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // write(int) keeps the low eight bits, so the payload is the single sourceId byte,
        // negative values included.
        bos.write(sourceId);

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
            // Only success is forwarded to Queue2; a failure instead sets resultCode to -1 and
            // marks the packet NotSend.
            Queue2.onScanBroadcastSourceBisResult(role, statusCode);
        } else {
            succeeded = false;
            resultCode = -1;
            cmd.setStatus(MmiStatus.NotSend);
        }
    }
}
