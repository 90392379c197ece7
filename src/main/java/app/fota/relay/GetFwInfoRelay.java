/*
 * Requests firmware info under packet id 7177 with a length-prefixed payload, then copies the
 * length-prefixed field in the reply to the device. The reply completes with its original status
 * whether or not a field could be extracted.
 */
package app.fota.relay;

import fota.BaseFotaManager;
import stage.FileStats;
import app.packet.BasePacket;
import app.packet.MmiStatus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class GetFwInfoRelay
        extends FileStats {

    public byte[] payload;

    public GetFwInfoRelay(BaseFotaManager fotaManager, byte[] payload) {
        super(fotaManager);
        tag = "00_GetFwInfoRelay";
        this.payload = payload;

        group = 3329;
        cmd = 93;
        packetId = 7177;
        respCmd = 93;
        expectsResponse = true;
    }

    @Override
    public final void execute() {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        // payload must be non-null, and its length is written as one byte ahead of the bytes.
        packet.write(payload.length);
        try {
            packet.write(payload);
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] data = packet.toByteArray();
        BasePacket commandPacket = new BasePacket((byte) 90, 7177);
        commandPacket.setPayload(data);
        sendPacket(commandPacket);
    }

    public final void applyFwInfo(byte[] bytes) {
        device.setFwInfo(bytes);
    }

    @Override
    public final MmiStatus onResponse(int id, byte[] value, byte status, int type) {
        log.d(tag, "resp status: " + status);
        // Byte 9 holds the field length and the field starts at byte 10, so replies of 10 bytes or
        // fewer are skipped.
        if (value.length > 9) {
            byte target = value[7];
            byte tag = value[9];
            int length = 0xff & tag;

            // The copy happens only when the field fits. A 15-byte reply with length 5 copies
            // bytes 10 to 14, while a length of 6 is skipped.
            if (length <= value.length - 10) {
                byte[] fwInfo = new byte[length];
                System.arraycopy(value, 10, fwInfo, 0, length);
                applyFwInfo(fwInfo);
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
