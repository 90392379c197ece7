package mmi.stage2;

import app.role.Role;
import lorvevel.mmi.MmiStageManager;
import app.packet.BasePacket;
import app.packet.MmiStatus;
import util.ByteUtils;

public class ResumeDspRelayStage extends CommandCallback {

    public ResumeDspRelayStage(MmiStageManager manager) {
        super(manager);
        this.commandId = 3329;
        this.groupCode = 93;     // 0x5D
        this.innerCommandId = 3586;
        this.subCode = 91;     // 0x5B
        this.isRelay = true;                             // Mark this as a relay command
        this.tag = "MmiStageResumeDspRelay";
    }


    @Override
    public final void sendCommand() {

        BasePacket command = new BasePacket((byte) 90, innerCommandId, null);
        // Only the wrapped packet is queued and stored under tag.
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
        succeeded = true;
        resultCode = 0;
        cmd.setStatus(MmiStatus.Success);
        // isRelay is always true here, so Queue2 is told about PARTNER with the raw statusCode.
        Role role = isRelay ? Role.PARTNER : Role.AGENT;
        Queue2.onResumeDspResult(role.getId(), statusCode);
    }
}
