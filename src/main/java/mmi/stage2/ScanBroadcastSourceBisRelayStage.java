package mmi.stage2;

import app.role.Role;
import java.io.ByteArrayOutputStream;
import lorvevel.mmi.MmiStageManager;
import app.packet.BasePacket;
import app.packet.MmiStatus;
import util.ByteUtils;

public class ScanBroadcastSourceBisRelayStage extends CommandCallback {
    public byte sourceId;
    public Role role;

    public ScanBroadcastSourceBisRelayStage(MmiStageManager manager, byte sourceId) {
        super(manager);
        this.commandId = 3329;
        this.groupCode = 93;
        this.innerCommandId = 8704;
        this.subCode = 91;
        this.isRelay = true;
        this.tag = "MmiStageScanBroadcastSourceBisRelay";
        this.role = Role.PARTNER;
        this.sourceId = sourceId;
    }


    @Override
    public final void sendCommand() {
    	ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // write(int) keeps the low eight bits, so the payload is the single sourceId byte.
        bos.write(sourceId);

        byte[] data = bos.toByteArray();
      // This is the same one-byte payload as the direct stage, but sent under innerCommandId and
      // then wrapped; only the wrapped packet is tracked.
      BasePacket command = new BasePacket((byte) 90, innerCommandId, data);
      BasePacket relayCommand = wrapForRelay(command);
      pending.offer(relayCommand);
      sentCommands.put(tag, relayCommand);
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
            // This is reached only on success and reports PARTNER.
            Queue2.onScanBroadcastSourceBisResult(role, statusCode);
        } else {
            succeeded = false;
            resultCode = -1;
            cmd.setStatus(MmiStatus.NotSend);
        }
    }
}
