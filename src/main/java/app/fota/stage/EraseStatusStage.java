/*
 * Queries the device for which 4 KB blocks of the image are already erased. onStart reads the
 * image stream into one CmdBuffer stage per block and enqueues one StatusPacket per maxBufferSize
 * range, plus one more for any remainder. checkResp stops the matching packet, appends each role-0
 * bitmap to a shared stream and sums the block counts. When every packet is stopped, isCompleted
 * runs parseEraseStatus to set each stage's done flag and chooses the skip type from the erased
 * count.
 */
package app.fota.stage;

import app.fota.FotaDevice;
import app.packet.BasePacket;
import app.packet2.StatusPacket;
import util.ByteUtils;
import valritec.ValriTec;
import valritec.ValriTec2.StageType;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

public class EraseStatusStage extends ValriTec {

    /**
     * totalResponses and receivedResponses feed the progress log; totalBitNum sums the block
     * counts from role-0 replies and limits how many bits are parsed.
     */
    public int totalResponses = 0, receivedResponses = 0;
    public int partitionCount, erasedCount;
    public int totalBitNum;
    public int pendingCount = 0;
    /**
     * Concatenated role-0 erase bitmaps, in arrival order.
     */
    public ByteArrayOutputStream eraseStatusStream = new ByteArrayOutputStream();
    public ByteArrayOutputStream pendingStream = new ByteArrayOutputStream();

    public EraseStatusStage(FotaDevice device) {
        super(device);
        raceId = 1075;
        respRaceType = 93;
        logTag = "13_GetEraseStatusExt";
    }

    @Override
    public final void onStart() {
        logger.d("", "fota_step = Get Partition Erase Status");

        int address = device.getIndex();
        int length = 0;
        int availBufferSize = 4096;

        InputStream is = device.getInputStream();

        EraseStatusStage.resetStages();

        byte[] bytes = new byte[availBufferSize];
        Arrays.fill(bytes, (byte) 0xFFFF);
        int read;

        try {
            // Split the image into 4 KB blocks keyed by their address
            while ((read = is.read(bytes)) != -1) {
                // length grows by a full block for every read, even a short final one, so the
                // ranges below always cover whole blocks; for example, 10 reads give 40960.
                length += availBufferSize;
                byte[] memory = ByteUtils.toBytes(address);
                putStage(ByteUtils.toHexString(memory),
                        new CmdBuffer(memory, bytes, read));
                address += availBufferSize;
            }
        } catch (IOException e) {
            logger.e(e);
            return;
        }

        // Example: length 40960 with maxBufferSize 16384 gives two full requests, at index and
        // index+16384, and one 8192-byte request at index+32768.
        int maxPartitionSize = maxBufferSize;
        byte[] fullPartitionNum = ByteUtils.toBytes(maxPartitionSize);
        byte[] leftPartitionNum = ByteUtils.toBytes(length % maxPartitionSize);
        int partitionNum = length / maxPartitionSize;
        address = device.getIndex();
        for (int i = 0; i < partitionNum; i++) {
            byte[] nextMemory = ByteUtils.toBytes(address);
            // The key is the hex address plus "00", the same form checkResp builds from a reply's
            // address and role.
            String key = ByteUtils.toHexString(nextMemory) + ByteUtils.byteToHex((byte) 0x00);
            StatusPacket packet = new StatusPacket(
                    (byte) 0x00,
                    device.getStatusByte(),
                    nextMemory, fullPartitionNum);
            cmdQueue.offer(packet);
            stepCmds.put(key, packet);
            address += maxBufferSize;
        }

        if (length % maxPartitionSize > 0) {
            byte[] lNextMemory = ByteUtils.toBytes(address);
            String key = ByteUtils.toHexString(lNextMemory) + ByteUtils.byteToHex((byte) 0x00);
            StatusPacket packet = new StatusPacket(
                    (byte) 0x00,
                    device.getStatusByte(),
                    lNextMemory, leftPartitionNum);
            cmdQueue.offer(packet);
            stepCmds.put(key, packet);
        }

        totalResponses = cmdQueue.size();
        receivedResponses = 0;

        int stageTotal = getStages().values().size();
        int stageCount = stageTotal;
        // Rounds stageTotal*16/batchSize up; for example, 10 stages with batchSize 64 give 160/64,
        // which rounds up to 3.
        int stageGroupCount = stageTotal * 16 / batchSize;
        stageGroupCount = (stageTotal * 16) % batchSize != 0 ? stageGroupCount + 1 : stageGroupCount;
    }

    @Override
    public final boolean isCompleted() {
        for (BasePacket packet : stepCmds.values()) {
            if (!packet.isStopped()) {
                return false;
            }
        }

        logger.d(logTag, "state = all resp collected");
        // Runs only after all replies arrive, because bits are mapped over the whole concatenated
        // bitmap.
        parseEraseStatus((byte) 0x00, totalBitNum, eraseStatusStream.toByteArray());

        StageType skipType;
        ArrayList<CmdBuffer> cmdBuffers = new ArrayList<>(getStages().values());
        // An empty stage map gives erasedCount 0, which equals size 0, so CompareErase_stages is
        // chosen before get(0) is reached.
        if (erasedCount == getStages().size()) {
            skipType = StageType.CompareErase_stages;
        } else if (cmdBuffers.get(0).done) {
            skipType = StageType.Compare_stages;
        } else {
            return true;
        }
        this.mSkipTypes = skipType;
        return true;
    }

    @Override
    public final boolean checkResp(int id, byte[] resp, byte raceId, int type) {
        if (type != 93) {
            logger.d(logTag, "state = raceType: " + type);
            return false;
        }

        if (raceId != 0x00) {
            return false;
        }

        // 19 bytes cover the fixed header: role at 8, address at 9..12, length at 13..16 and the
        // bitmap byte count at 17..18; the bitmap starts at byte 19.
        if (resp == null || resp.length < 19) {
            logger.d(logTag, "state = resp too short");
            return false;
        }

        byte role = resp[8];
        logger.d(logTag, "state = role: " + ByteUtils.byteToHex(role));

        String cmdKey;
        byte[] partitionAddress = new byte[4];
        System.arraycopy(resp, 9, partitionAddress, 0, 4);
        logger.d(logTag, "state = partitionAddress: " + ByteUtils.toHexString(partitionAddress));

        cmdKey = ByteUtils.toHexString(partitionAddress) + ByteUtils.byteToHex(role);
        BasePacket packet = stepCmds.get(cmdKey);
        if (packet != null) {
            if (packet.isStopped()) {
                return false;
            }
            logger.d(logTag, "state = cmd success; key: " + cmdKey);
            packet.stop();
        }

        byte[] partitionLength = new byte[4];
        System.arraycopy(resp, 13, partitionLength, 0, 4);
        logger.d(logTag, "state = partitionLength: " + ByteUtils.toHexString(partitionLength));

        int bitNum = ByteUtils.bytesToInt(partitionLength);
        // Range length in 4 KB blocks, one bit per block; for role 0 it is added to the field of
        // the same name.
        int totalBitNum = bitNum / 4096;
        logger.d(logTag, "state = totalBitNum: " + totalBitNum);

        byte[] eraseStatusSize = new byte[2];
        System.arraycopy(resp, 17, eraseStatusSize, 0, 2);
        logger.d(logTag, "state = eraseStatusSize: " + ByteUtils.toHexString(eraseStatusSize));
        int len = ByteUtils.toUnsignedShort(eraseStatusSize[1], eraseStatusSize[0]);
        logger.d(logTag, "state = eraseStatusByteLen: " + len);
        int dataLen = len;
        // A declared bitmap longer than the bytes present rejects the reply, even though its
        // packet was already stopped above.
        if (dataLen > resp.length - 19) {
            logger.d(logTag, "state = eraseStatusByteLen exceeds resp length: " + resp.length);
            return false;
        }

        byte[] eraseStatus = new byte[dataLen];
        System.arraycopy(resp, 19, eraseStatus, 0, dataLen);
        logger.d(logTag, "state = eraseStatus: " + ByteUtils.toHexString(eraseStatus));

        // Replies for other roles are acknowledged, but their bitmaps are not kept.
        if (role == 0x00) {
            this.totalBitNum += totalBitNum;
            try {
                eraseStatusStream.write(eraseStatus);
                receivedResponses++;
                logger.d(logTag, "state = " + String.format(Locale.US, "GetPartitionEraseStatus: %d / %d", receivedResponses, totalResponses));
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    public final void parseEraseStatus(byte role, int count, byte[] eraseStatus) {
        HashMap<String, CmdBuffer> stages = getStages();
        ArrayList<CmdBuffer> buffers = new ArrayList<>(stages.values());
        boolean isErased;

        int erasedCount = 0;
        // One bit per 4 KB block, most significant bit first
        int limit = Math.min(count, Math.min(eraseStatus.length * 8, buffers.size()));
        // limit never reads past the bitmap or the buffer list: count 12 with a 1-byte bitmap
        // parses 8 blocks, and blocks beyond limit keep their previous done flag.
        for (int i = 0; i < limit; i++) {
            int index = i / 8;
            // Example: i = 10 reads byte 1 with mask 0x80 >> 2 = 0x20.
            int xor = 0x80 >> i % 8;
            isErased = (eraseStatus[index] & xor) == xor;
            // Blocks are taken in the stage map's iteration order.
            buffers.get(i).done = isErased;
            if (isErased) {
                erasedCount++;
            }
            logger.d(logTag, "state = partition " + i + " isErased: " + isErased);
        }

        // Only role 0 updates the fields that isCompleted reads.
        if (role == 0x00) {
            partitionCount = stages.size();
            this.erasedCount = erasedCount;
        }
    }


}
