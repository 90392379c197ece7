/*
 * Sends a two-byte enable or disable command on 0xe13 and waits for one 21-byte status reply. The
 * response timeout is raised to delayMs before the request is queued and put back to the default
 * only after an accepted reply, which also reports two result bytes to the listener manager.
 */
package app.mmi;

import app.listener.MmiManager;
import app.packet.BasePacket;
import app.packet.MmiStatus;

public class SetEnableStage extends MmiStage {

    public byte mode;
    public byte enable;
    /**
     * The array is shared across sends, and each send overwrites both bytes before building the
     * packet.
     */
    public byte[] payload = new byte[2];

    public int delayMs = 10000;

    public SetEnableStage(MmiManager manager, boolean flag) {
        super(manager);
        this.cmdId = 0xe13;
        this.respId = 0x5d;
        this.mode = 0;
        // The flag becomes 1 for true and 0 for false; mode is always 0.
        this.enable = flag ? (byte) 1 : 0;
    }

    @Override
    public final void sendRequest() {
        payload[0] = mode;
        payload[1] = enable;

        BasePacket packet = new BasePacket(
                (byte) 0x5a,
                cmdId,
                payload
        );
        // The longer timeout is set before queueing so that it applies to this request.
        manager.setRspTimeoutMs(delayMs);
        queue.offer(packet);
        pending.put(stageName, packet);
    }

    @Override
    public final void onResponse(int rawId, byte[] raw, byte commandId, int subcommandId) {
        logger.d(stageName, "resp status: " + commandId);
        if (rawId != cmdId) return;
        // Only a reply with subcommand 93, exactly 21 bytes and a zero status in byte 7 is
        // accepted; anything else leaves the raised timeout in place.
        if (subcommandId != 93) return;
        if (raw.length != 21) return;

        byte status = raw[7];
        if (status != 0) return;

        // The result is three bytes: a leading 1 followed by bytes 19 and 20 of the reply.
        byte[] result = new byte[]{1, raw[19], raw[20]};
        listenerManager.notifyLeakageDetectionStatus(status, (byte) 0, result, null);
        pending.get(stageName).setStatus(MmiStatus.Success);

        this.done = true;
        this.result = 0;
        this.manager.setRspTimeoutMs(MmiManager.defaultTimeoutMs);
    }
}
