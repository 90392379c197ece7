/*
 * Wraps the given payload in one start request, prefixed with its length, then queues it and
 * stores it under the stage name; a 3-byte payload becomes 4 bytes: 3, then the three payload
 * bytes.
 */
package app.fota.command;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import fota.BaseFotaManager;
import app.packet.BasePacket;
import stage.FileStats;

public class FotaStartCommand extends FileStats {

    public byte[] payload;

    public FotaStartCommand(BaseFotaManager phoenixMmiManager, byte[] payload) {
        super(phoenixMmiManager);
        this.stageName = "00_FotaStart";
        this.commandId = 0x1C08;
        this.respType = 0x5D;
        this.payload = payload;
    }

    @Override
    public final void genPackets() {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        // The length goes out as a single byte, so only its low eight bits are kept; 300 bytes
        // would be announced as 44.
        byteArrayOutputStream.write(payload.length);

        try {
            byteArrayOutputStream.write(payload);
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] dataPart = byteArrayOutputStream.toByteArray();

        BasePacket packet = new BasePacket((byte) 0x5A, 0x1C08);
        packet.setPayload(dataPart);

        addPacket(packet);
    }

    public final void addPacket(BasePacket commandPacket) {
        packetQueue.offer(commandPacket);
        this.packetMap.put(stageName, commandPacket);
    }
}
