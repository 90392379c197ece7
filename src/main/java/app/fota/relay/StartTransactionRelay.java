/*
 * Opens the update transaction with a request under packet id 7178 and keeps it pending under the
 * tag. The request lists the partition count and then each partition id, one byte each.
 */
package app.fota.relay;

import fota.BaseFotaManager;
import stage.FileStats;
import app.packet.BasePacket;

import java.io.ByteArrayOutputStream;

public class StartTransactionRelay
        extends FileStats {

    public StartTransactionRelay(BaseFotaManager fotaManager) {
        super(fotaManager);
        tag = "01_StartTranscationRelay";

        group = 3329;
        cmd = 93;
        packetId = 7178;
        respCmd = 93;
        expectsResponse = true;
    }

    @Override
    public final void execute() {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        // Ids 1 and 2 give the payload 02 01 02, and an empty array sends just 00.
        packet.write(partitionEntries.length);
        for (int p = 0; p < partitionEntries.length; p++) {
            packet.write(partitionEntries[p].partitionId);
        }
        byte[] data = packet.toByteArray();
        BasePacket commandPacket = new BasePacket((byte) 90, 7178, data);
        sendPacket(commandPacket);
    }

    public final void sendPacket(BasePacket commandPacket) {
        BasePacket packet = wrap(commandPacket);
        queue.offer(packet);
        pending.put(tag, packet);
    }
}
