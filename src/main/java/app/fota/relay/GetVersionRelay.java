/*
 * Requests a version under packet id 7175 with a length-prefixed payload. When the reply targets
 * 1, it stores the reply's version field on the device. Completion always uses the reply's own
 * status.
 */
package app.fota.relay;

import fota.BaseFotaManager;
import stage.FileStats;
import app.packet.BasePacket;
import app.packet.MmiStatus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class GetVersionRelay
        extends FileStats {

    public byte[] payload;

    public GetVersionRelay(BaseFotaManager fotaManager, byte[] payload) {
        super(fotaManager);
        tag = "00_GetVersionRelay";
        this.payload = payload;

        group = 3329;
        cmd = 93;
        packetId = 7175;
        respCmd = 93;
        expectsResponse = true;
    }

    @Override
    public final void execute() {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        // payload must be non-null; its length byte comes first and its bytes follow.
        packet.write(payload.length);
        try {
            packet.write(payload);
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] data = packet.toByteArray();
        BasePacket commandPacket = new BasePacket((byte) 90, 7175);
        commandPacket.setPayload(data);
        sendPacket(commandPacket);
    }

    public final void applyVersion(byte[] bytes) {
        device.setVersion(bytes);
    }

    @Override
    public final MmiStatus onResponse(int id, byte[] value, byte status, int type) {
        log.d(tag, "resp status: " + status);
        // Replies of 9 bytes or fewer leave target at 0, so nothing is read, and byte 7 must equal
        // 1 for the field to be used.
        byte target = value.length > 9 ? value[7] : 0;
        if (target == 1) {
            byte kind = value[8];
            // The length is at byte 9 and the data starts at byte 10. A 14-byte reply with length
            // 4 copies bytes 10 to 13, and length 5 is skipped because only 4 bytes remain.
            int versionLength = 0xff & value[9];
            if (versionLength <= value.length - 10) {
                byte[] version = new byte[versionLength];
                System.arraycopy(value, 10, version, 0, versionLength);
                applyVersion(version);
            }
        }
        return complete(status);
    }

    public final void sendPacket(BasePacket commandPacket) {
        BasePacket packet = wrap(commandPacket);
        queue.offer(packet);
        pending.put(tag, packet);
    }
}
