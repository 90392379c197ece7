package mmi.stage2;

import app.role.Role;
import lorvevel.mmi.MmiStageManager;
import app.packet.BasePacket;
import app.packet.MmiStatus;
import util.ByteUtils;

/**
 * Relay counterpart of ResetLeAudioBisStage: it uses the same inner id 8708, is sent wrapped and
 * is reported for PARTNER.
 */
public class ResetLeAudioBisRelayStage extends CommandCallback {
    public Role role;

    public ResetLeAudioBisRelayStage(MmiStageManager manager) {
        super(manager);
        this.commandId = 3329;
        this.groupCode = 93;     // 0x5D
        this.innerCommandId = 8708;
        this.subCode = 91;     // 0x5B
        this.isRelay = true;                             // Mark this as a relay command
        this.tag = "MmiStageResetLeAudioBisRelay";
        this.role = Role.PARTNER;
    }


    @Override
    public final void sendCommand() {

        BasePacket command = new BasePacket((byte) 90, innerCommandId, null);
        // Only the wrapped packet is queued and stored under tag, so onResponse sees the relay
        // packet.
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
            Queue2.onResetLeAudioBisResult(role, statusCode);
        } else {
            succeeded = false;
            resultCode = -1;
            cmd.setStatus(MmiStatus.NotSend);
        }
    }
}
