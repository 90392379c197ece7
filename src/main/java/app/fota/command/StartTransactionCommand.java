/*
 * Builds the transaction-start request from the partition entries, then queues it and stores it
 * under the stage name for the response handling of the base class.
 */
package app.fota.command;

import java.io.ByteArrayOutputStream;

import fota.BaseFotaManager;
import app.packet.BasePacket;
import stage.FileStats;

/**
 * @category Start to transcation
 */
public class StartTransactionCommand extends FileStats {


    public StartTransactionCommand(BaseFotaManager phoenixMmiManager) {
        super(phoenixMmiManager);

        this.stageName = "01_StartTranscation";
        this.commandId = 0x1C0A;
        this.respType = 0x5D;
    }

    @Override
    public final void genPackets() {
        ByteArrayOutputStream byteArrayOutputStream1 = new ByteArrayOutputStream();

        // partitionEntries must already be filled when this runs. The payload is a count byte,
        // then one id byte per entry with no attributes; two entries give three bytes.
        byteArrayOutputStream1.write(partitionEntries.length);
        for (int j = 0; j < partitionEntries.length; j++) {
            byteArrayOutputStream1.write(partitionEntries[j].partitionId);
        }

        byte[] dataPart1 = byteArrayOutputStream1.toByteArray();

        BasePacket packet = new BasePacket((byte) 0x5A, 0x1C0A, dataPart1);
        addPacket(packet);
    }

    public final void addPacket(BasePacket commandPacket) {
        packetQueue.offer(commandPacket);
        this.packetMap.put(stageName, commandPacket);
    }
}
