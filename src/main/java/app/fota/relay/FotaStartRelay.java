/*
 * Starts the update session by queuing a request under packet id 7176 and keeps it pending under
 * the tag. The payload is the session id prefixed by its length as one byte.
 */
package app.fota.relay;

import fota.BaseFotaManager;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import stage.FileStats;
import app.packet.BasePacket;

public class FotaStartRelay
        extends FileStats {

    public byte[] sessionId;

    public FotaStartRelay(BaseFotaManager fotaManager, byte[] sessionId) {
        super(fotaManager);
        tag = "00_FotaStartRelay";
        this.sessionId = sessionId;

        group = 3329;
        cmd = 93;
        packetId = 7176;
        respCmd = 93;
        expectsResponse = true;
    }

    @Override
    public final void execute() {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        // sessionId must be non-null. A 4-byte id gives the 5-byte payload 04 followed by the four
        // id bytes.
        packet.write(sessionId.length);
        try {
            packet.write(sessionId);
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] payload = packet.toByteArray();
        BasePacket commandPacket = new BasePacket((byte) 90, 7176);
        commandPacket.setPayload(payload);
        sendPacket(commandPacket);
    }

    public final void sendPacket(BasePacket commandPacket) {
        BasePacket packet = wrap(commandPacket);
        // It is queued first and then recorded, so onResponse can find it through
        // pending.get(tag).
        queue.offer(packet);
        pending.put(tag, packet);
    }
}
