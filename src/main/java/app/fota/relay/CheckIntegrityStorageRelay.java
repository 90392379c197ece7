/*
 * Builds a request listing each partition's id and attribute under packet id 7169, queues it, and
 * keeps it pending under the stage tag. onResponse can then fetch it from pending.
 */
package app.fota.relay;

import fota.BaseFotaManager;
import stage.FileStats;
import app.packet.BasePacket;

import java.io.ByteArrayOutputStream;

public class CheckIntegrityStorageRelay
        extends FileStats {

    public CheckIntegrityStorageRelay(BaseFotaManager fotaManager) {
        super(fotaManager);
        tag = "04_CheckIntegrityStorageRelay";

        group = 3329;
        cmd = 93;
        packetId = 7169;
        respCmd = 93;
        expectsResponse = true;
    }

    @Override
    public final void execute() {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        // The count goes out as one byte through write(int). For three entries the payload is 03,
        // id0, attr0, id1, attr1, id2, attr2.
        packet.write(partitionEntries.length);
        for (int p = 0; p < partitionEntries.length; p++) {
            packet.write(partitionEntries[p].partitionId);
            packet.write(partitionEntries[p].attribute);
        }
        byte[] data = packet.toByteArray();
        BasePacket commandPacket = new BasePacket((byte) 90, 7169, data);
        sendPacket(commandPacket);
    }

    public final void sendPacket(BasePacket commandPacket) {
        BasePacket packet = wrap(commandPacket);
        queue.offer(packet);
        // The key is the tag, so a second send from this stage replaces the earlier pending
        // packet.
        pending.put(tag, packet);
    }
}
