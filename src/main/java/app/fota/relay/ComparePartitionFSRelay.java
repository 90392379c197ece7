package app.fota.relay;

import packet.ExtendedPacket;
import app.packet.BasePacket;
import app.packet.MmiStatus;
import stage.FileStats;
import util.ByteUtils;
import app.util.CrcUtil;
import fota.BaseFotaManager;
import model.FotaStage;
import model.FotaError;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class ComparePartitionFSRelay extends FileStats {

    public File file;
    public byte[] expectedSha256;

    public ComparePartitionFSRelay(BaseFotaManager sender, File file) {
        super(sender);
        tag = "25_ComparePartitionFSRelay";
        vendorId = 0xd01;
        commandGroup = 0x5d;
        commandId = 0x431;
        responseGroup = 0x5d;
        hasResponse = true;
        command = FotaStage.ComparePartition;
        this.file = file;
    }


    public final void enqueue(BasePacket packet) {
        BasePacket pkt = wrapPacket(packet);
        queue.offer(pkt);
        sentPackets.put(tag, pkt);
    }

    @Override
    public final void buildPackets() {
        logger.d(tag, "genRacePackets()");

        // Calculate SHA256
        try {
            InputStream is = new FileInputStream(file);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = is.read(buffer, 0, buffer.length)) != -1) {
                bos.write(buffer, 0, len);
            }
            is.close();

            byte[] bytes = bos.toByteArray();
            logger.d(tag, "file data size = " + bytes.length);

            expectedSha256 = CrcUtil.sha256(bytes);
            bos.close();

            logger.d(tag, "FileSystem Bin SHA256" + ByteUtils.bytesToHex(expectedSha256));
        } catch (IOException ex) {
            logger.e(tag, ex.getMessage());
            listener.onError(command, FotaError.ERROR_SHA256);
            failed = true;
            return;
        }

        enqueue(new ExtendedPacket(
                            partitions[0].attribute,
                            partitions[0].partitionKind,
                            partitions[0].startAddress, ByteUtils.intToBytes((int) file.length()), true)
        );
    }

    @Override
    public final MmiStatus onResponse(int id, byte[] payload, byte status, int type) {
        byte storage_type = payload[7];
        byte role = payload[8];
        byte partition_storage = payload[9];

        byte[] partition_addr = new byte[4];
        System.arraycopy(payload, 10, partition_addr, 0, 4);

        byte[] partition_length = new byte[4];
        System.arraycopy(payload, 14, partition_length, 0, 4);

        byte[] sha256 = new byte[32];
        System.arraycopy(payload, 18, sha256, 0, 32);

        logger.d(tag, "resp storageType " + ByteUtils.byteToHex(partition_storage));
        logger.d(tag, "resp role: " + ByteUtils.byteToHex(role));
        logger.d(tag, "resp partitionAddress: " + ByteUtils.bytesToHex(partition_addr));
        logger.d(tag, "resp partitionLength: " + ByteUtils.bytesToHex(partition_length));
        logger.d(tag, "resp sha256: " + ByteUtils.bytesToHex(sha256));

        if (!Arrays.equals(sha256, expectedSha256)) {
            listener.onError(command, FotaError.ERROR_SHA256);
            failed = true;
        }

        return toPacketStatus(status);
    }
}
