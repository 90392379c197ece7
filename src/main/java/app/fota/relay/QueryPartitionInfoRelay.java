/*
 * Queries the partition layout under packet id 7168 with a request built from the given byte
 * pairs. It parses the reply into partitionEntries, the array that the lock, integrity,
 * transaction and commit relays in this package serialize. It also records on the device whether
 * the two partitions match. The stage fails with FILESYSTEM_SIZE_FAIL when any kind-1 partition is
 * smaller than the manager's fileSystemSize.
 */
package app.fota.relay;

import util.ByteUtils;
import fota.BaseFotaManager;
import model.FotaError;
import stage.FileStats;
import app.packet.BasePacket;
import app.packet.MmiStatus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class QueryPartitionInfoRelay
        extends FileStats {

    public BytePair[] partitions;
    /**
     * This is the same manager passed to super, kept so fileSystemSize can be read during the
     * response.
     */
    public BaseFotaManager config;

    public QueryPartitionInfoRelay(BaseFotaManager mgr, BytePair[] partitions) {
        super(mgr);
        tag = "00_QueryPartitionInfoRelay";

        group = 3329;
        cmd = 93;
        packetId = 7168;
        respCmd = 93;
        expectsResponse = true;
        this.partitions = partitions;
        config = mgr;
    }

    @Override
    public final void execute() {
        BasePacket packet = null;
        try {
            packet = buildQueryPacket();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        sendPacket(packet);
    }

    @Override
    public final MmiStatus onResponse(int id, byte[] value, byte status, int type) {
        log.d(tag, "resp status: " + status);
        // Parsing must come first because the loop below reads the entries it stores.
        parsePartitions(value);
        for (PartitionEntry entry : partitionEntries) {
            // Every kind-1 entry is checked. With fileSystemSize 5000 against a size of 4096, the
            // error is set and the status becomes the ordinal of FILESYSTEM_SIZE_FAIL.
            if (entry.partitionKind == 1) {
                int size = ByteUtils.bytesToInt(entry.size);
                if (config.fileSystemSize > size) {
                    log.d(tag, "mFotaFileSystemInputStreamSize size " + config.fileSystemSize + " > " + size);
                    status = (byte) FotaError.FILESYSTEM_SIZE_FAIL.ordinal();
                    error = FotaError.FILESYSTEM_SIZE_FAIL;
                }
            }
        }
        return complete(status);
    }

    public final void parsePartitions(byte[] data) {
        partitionEntries = PartitionEntry.parsePartitionEntries(data);
        // The match flag is updated only when there are exactly two entries; other counts leave
        // the device's earlier value untouched.
        if (partitionEntries.length == 2) {
            PartitionEntry p1 = partitionEntries[0];
            PartitionEntry p2 = partitionEntries[1];
            // Both ids must be -1 (0xff) and the two start addresses must be equal as ints.
            if (p1.partitionId == -1 && p2.partitionId == -1 &&
                    ByteUtils.bytesToInt(p1.startAddress) == ByteUtils.bytesToInt(p2.startAddress)) {
                device.setPartitionsMatch(true);
            } else {
                device.setPartitionsMatch(false);
            }
        }
    }

    public final BasePacket buildQueryPacket() throws IOException {
        ByteArrayOutputStream packetStream = new ByteArrayOutputStream();
        // The count is written as one byte, followed by each pair's bytes as BytePair.toBytes
        // returns them.
        packetStream.write(partitions.length);
        for (int p = 0; p < partitions.length; p++) {
            packetStream.write(partitions[p].toBytes());
        }
        byte[] payload = packetStream.toByteArray();
        return new BasePacket((byte) 90, 7168, payload);
    }

    public final void sendPacket(BasePacket commandPacket) {
        BasePacket packet = wrap(commandPacket);
        queue.offer(packet);
        pending.put(tag, packet);
    }
}
