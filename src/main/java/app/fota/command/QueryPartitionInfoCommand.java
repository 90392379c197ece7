/*
 * Sends the requested partitions, then replaces partitionEntries from the response and checks that
 * the file system data of the update fits. parsePartitionInfo also tells the manager whether two
 * returned entries share one start address. For each entry of kind 1, a stream size larger than
 * the partition size turns the status into the file-system-size error before it becomes the
 * result.
 */
package app.fota.command;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import model.FotaError;
import fota.BaseFotaManager;
import app.packet.BasePacket;
import app.packet.MmiStatus;
import app.fota.relay.BytePair;
import app.fota.relay.PartitionEntry;
import stage.FileStats;
import util.ByteUtils;

/**
 * @category Query partition info
 */
public class QueryPartitionInfoCommand extends FileStats {
    /**
     * After a count byte, each pair is serialized by its own toBytes.
     */
    public BytePair[] partitions;
    /**
     * The same manager object passed to the constructor, read here for the size of the file system
     * stream.
     */
    public BaseFotaManager fotaFile;

    public QueryPartitionInfoCommand(BaseFotaManager phoenixMmiManager, BytePair[] partitions) {
        super(phoenixMmiManager);
        this.stageName = "00_QueryPartitionInfo";
        this.commandId = 0x1C00;
        this.respType = 0x5D;
        this.partitions = partitions;
        fotaFile = phoenixMmiManager;
    }

    @Override
    public final void genPackets() {
        BasePacket packet;
        try {
            packet = buildQueryPacket();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        addPacket(packet);
    }

    public final BasePacket buildQueryPacket() throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        // Only the low eight bits of the count are written.
        byteArrayOutputStream.write(partitions.length);

        for (int i = 0; i < partitions.length; i++) {
            byteArrayOutputStream.write(partitions[i].toBytes());
        }

        byte[] dataPart = byteArrayOutputStream.toByteArray();
        BasePacket packet = new BasePacket((byte) 0x5A, 0x1C00, dataPart);
        return packet;
    }

    @Override
    public final MmiStatus parseResponse(int id, byte[] frame, byte status, int type) {
        logger.d(stageName, "resp status: " + status);
        // Runs before the check below, whatever the status, so the check reads the entries just
        // parsed.
        parsePartitionInfo(frame);

        for (int j = 0; j < partitionEntries.length; j++) {
            PartitionEntry partitionEntry = partitionEntries[j];

            // Only entries of kind 1 are checked; a later entry that fits does not undo an earlier
            // failure, since status is never reset.
            if (partitionEntry.partitionKind == 1) {
                int fileSystemRowSize = ByteUtils.bytesToInt(partitionEntry.size);
                // Equal sizes pass; a stream of 70000 bytes against a partition of 65536 fails.
                if (fotaFile.fotaFileSystemInputStreamSize > fileSystemRowSize) {
                    logger.d(stageName, "mFotaFileSystemInputStreamSize size "
                            + fotaFile.fotaFileSystemInputStreamSize + " > " + fileSystemRowSize);
                    fotaError = FotaError.FILESYSTEM_SIZE_FAIL;
                    // Replacing status makes toMmiStatus see the error ordinal rather than the
                    // status the response carried.
                    status = (byte) fotaError.ordinal();
                }
            }
        }
        return toMmiStatus(status);
    }

    /**
     * Reads the partition entries of the response
     *
     * @param partitionRespData
     */
    public final void parsePartitionInfo(byte[] partitionRespData) {
        partitionEntries = PartitionEntry.parsePartitionEntries(partitionRespData);
        // The shared-address flag is set only when there are exactly two entries; any other count
        // leaves the manager's earlier value in place.
        if (partitionEntries.length == 2) {
            PartitionEntry partAttr = partitionEntries[0];
            PartitionEntry partFS = partitionEntries[1];
            // Both entries unassigned and at the same start address
            if ((partAttr.partitionId == -1 && partFS.partitionId == -1)
                    && (ByteUtils.bytesToInt(partAttr.startAddress)
                    == ByteUtils.bytesToInt(partFS.startAddress))) {
                manager.setPartitionsShareAddress(true);
            } else {
                manager.setPartitionsShareAddress(false);
            }
        }
    }

    public final void addPacket(BasePacket commandPacket) {
        packetQueue.offer(commandPacket);
        this.packetMap.put(stageName, commandPacket);
    }
}
