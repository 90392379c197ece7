/*
 * Sends a one-value query on command 0x901 and reports the mode byte of the matching reply to the
 * listener manager.
 */
package app.mmi;

import app.listener.MmiManager;
import app.packet.BasePacket;
import app.packet.MmiStatus;
import util.ByteUtils;

public class GetGameModeStage extends MmiStage {

    public GetGameModeStage(MmiManager manager) {
        super(manager);
        this.cmdId = 0x901;
        this.respId = 0x5b;
    }

    @Override
    public final void sendRequest() {
        // The 6 sent here is echoed in byte 6 of the reply, which onResponse checks, so a reply
        // that echoes 7 (as the pass-through gain query does on the same command id) is ignored.
        byte[] payload = ByteUtils.buildPayload((short) 6);
        BasePacket packet = new BasePacket((byte) 0x5a, cmdId, payload);
        queue.offer(packet);
        pending.put(stageName, packet);
    }

    @Override
    public final void onResponse(int rawId, byte[] raw, byte commandId, int subcommandId) {
        logger.d(stageName, "MmiStageGetGameMode resp packet: " + ByteUtils.toHex(raw));
        if (rawId != this.cmdId) return;
        if (raw.length < 10) return;
        // Byte 8 must be zero and the mode is read from byte 9, which is why at least 10 bytes are
        // required.
        if (raw[8] != 0) return;
        if (raw[6] != 6) return;

        byte mode = raw[9];
        BasePacket packet = pending.get(stageName);
        // The packet status follows commandId, but the listener gets the mode either way and done
        // is not set here.
        MmiStatus status = (commandId == 0) ? MmiStatus.Success : MmiStatus.NotSend;
        packet.setStatus(status);

        listenerManager.notifyGameModeState(mode);
    }
}
