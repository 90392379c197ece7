/*
 * Builds the single request of the storage integrity-check stage from the partition entries held
 * by the base class. The request is queued and also stored under the stage name, so it can be
 * found by that key later. partitionEntries must be set before genPackets runs.
 */
package app.fota.command;

import java.io.ByteArrayOutputStream;

import fota.BaseFotaManager;
import app.packet.BasePacket;
import stage.FileStats;

/**
 * @category Check integrity storage
 */
public class CheckIntegrityStorageCommand extends FileStats {

    public CheckIntegrityStorageCommand(BaseFotaManager phoenixMmiManager) {
        super(phoenixMmiManager);
        this.stageName = "04_CheckIntegrityStorage";
        this.commandId = 0x1C01;
        this.respType = 0x5D;
    }

    @Override
    public final void genPackets() {
        ByteArrayOutputStream byteArrayOutputStream1 = new ByteArrayOutputStream();

        // The payload is a count byte, then an id byte and an attribute byte for each entry; two
        // entries give five bytes: count, id, attribute, id, attribute.
        byteArrayOutputStream1.write(partitionEntries.length);
        for (int i = 0; i < partitionEntries.length; i++) {
            byteArrayOutputStream1.write(partitionEntries[i].partitionId);
            byteArrayOutputStream1.write(partitionEntries[i].attribute);
        }
        byte[] dataPart1 = byteArrayOutputStream1.toByteArray();

        BasePacket packet = new BasePacket((byte) 0x5A, 0x1C01, dataPart1);
        addPacket(packet);
    }

    public final void addPacket(BasePacket commandPacket) {
        packetQueue.offer(commandPacket);
        this.packetMap.put(stageName, commandPacket);
    }

}
