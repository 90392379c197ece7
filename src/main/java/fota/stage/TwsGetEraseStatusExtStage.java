/*
 * Queries the erase status of every partition on the agent and the partner, then marks each stored
 * partition as erased or not. onStart resets the shared stage maps in ValriTec and refills them
 * from the device's two streams in 4096-byte partitions, queueing status requests that each cover
 * up to maxBufferSize bytes. checkResp matches each answer by address and role and appends its
 * status bitmap to a per-role buffer. Once every request is stopped, isCompleted turns those
 * bitmaps into done flags on the partitions through updateEraseStatus, and sets mSkipTypes when
 * the erase or write steps can be left out. EraseFlashStage and the write stages later read the
 * same maps.
 */
package fota.stage;

import app.fota.FotaDevice;
import app.fota.FotaStatus2;
import valritec.ValriTec2;
import valritec.ValriTec;
import app.packet.BasePacket;
import app.role.Role;
import app.packet2.StatusPacket;
import util.ByteUtils;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

public class TwsGetEraseStatusExtStage extends ValriTec {

    public int totalCount = 0;
    public int processedCount = 0;

    /**
     * The partner and agent partition and erased counts are set by updateEraseStatus and compared
     * in isCompleted to decide whether erasing can be skipped.
     */
    public int partnerPartitionCount;
    public int partnerErasedCount;

    public int agentPartitionCount;
    public int agentErasedCount;

    /**
     * Bitmaps are appended in the order responses arrive, so bit n of the combined buffer is taken
     * to describe the n-th partition of that role's map.
     */
    public ByteArrayOutputStream agentEraseStatusBytes = new ByteArrayOutputStream();
    public ByteArrayOutputStream partnerEraseStatusBytes = new ByteArrayOutputStream();

    /**
     * Sum of partition sizes divided by 4096 over all answered requests, which caps how many bits
     * updateEraseStatus reads.
     */
    public int agentEraseBitTotal;
    public int partnerEraseBitTotal;


    public TwsGetEraseStatusExtStage(FotaDevice context){
        super(context);
        raceId = 0x433;
        respRaceType = 93;
        logTag = "23_TwsGetEraseStatusExt";
    }


    @Override
    public final void onStart(){
        logger.d("", "fota_step = TWS Get Partition Erase Status");

        InputStream agentDataBinStream = device.getInputStream();
        InputStream partnerDataBinStream = device.getResponseStream();
        // The maps are shared through ValriTec, so they are cleared before loading to keep
        // partitions from an earlier run out of this one.
        ValriTec.resetCompletedStages();
        ValriTec.resetPendingStages();


        // The agent goes into the pending map when device.isComplete() is true and into the
        // completed map otherwise, and the partner into the other map; updateEraseStatus and the
        // later stages choose maps with the same rule.
        loadPartitionCommands(Role.AGENT, agentDataBinStream, device.isComplete() ? getPendingStages() : getCompletedStages());
        loadPartitionCommands(Role.PARTNER, partnerDataBinStream, device.isComplete() ? getCompletedStages() : getPendingStages());



        totalCount = cmdQueue.size();
        processedCount = 0;

        // partition counts and the number of batches they need, rounded up
        int completedStageCount = ValriTec.getCompletedStages().values().size();
        // Each partition counts as 16 units, rounded up to whole batches: 5 partitions give 80
        // units, and with a batchSize of 32 that is 2 batches with a remainder of 16, so 3.
        int completedBatchCount = completedStageCount*16/batchSize ;
        if(completedStageCount*16%batchSize!=0)completedBatchCount += 1;

        int pendingStageCount = ValriTec.getPendingStages().values().size();
        int pendingBatchCount = pendingStageCount*16/batchSize ;
        if(pendingStageCount*16%batchSize!=0)pendingBatchCount += 1;

        logger.d(logTag, "variable = mInitialQueuedSize: " + totalCount);
    }


    @Override
    public final boolean isCompleted() {
        for (BasePacket cmd : stepCmds.values()) {
            if (!cmd.isStopped()) {
                return false;
            }
        }
        logger.d(logTag, "state = all resp collected");

        // update partition erase status finally
        updateEraseStatus((byte) 0, agentEraseBitTotal, agentEraseStatusBytes.toByteArray());
        updateEraseStatus((byte) 1, partnerEraseBitTotal, partnerEraseStatusBytes.toByteArray());

        ArrayList<CmdBuffer> completedStagesList = new ArrayList<>(ValriTec.getCompletedStages().values());
        ArrayList<CmdBuffer> pendingStagesList = new ArrayList<>(ValriTec.getPendingStages().values());
        // check if skip erase procedure
        if (agentErasedCount == agentPartitionCount && partnerErasedCount == partnerPartitionCount) {
            logger.d(logTag, "state = SKIP_TYPE.CompareErase_stages");
            mSkipTypes = ValriTec2.StageType.CompareErase_stages;
        }
        // check if skip erase & write procedures
        else if (completedStagesList.get(0).done && pendingStagesList.get(0).done) {
            logger.d(logTag, "state = SKIP_TYPE.Compare_stages");
            mSkipTypes = ValriTec2.StageType.Compare_stages;
        }


        return true;
    }

    @Override
    public final boolean checkResp(int event, byte[] data, byte status, int raceType) {
        if (raceType != 93){
            logger.d(logTag, "variable = raceType: " + raceType);
            return false;
        }

        if (status != 0) {
            return false;
        }

        // 19 bytes cover the fixed fields up to the two-byte status length at offsets 17 and 18;
        // the bitmap follows from offset 19.
        if (data == null || data.length < 19) {
            return false;
        }

        byte bMesg = data[7];
        byte role = data[8];
        logger.d(logTag, "variable = role: " + ByteUtils.byteToHex(role));

        // read partition address
        byte[] alPartAddress  = new byte[4];
        System.arraycopy(data, 9, alPartAddress, 0, 4);
        logger.d(logTag, "variable = partitionAddress: " + ByteUtils.bytesToHex(alPartAddress));

        // read partition size
        byte[] alPartSize  = new byte[4];
        System.arraycopy(data, 13, alPartSize, 0, 4);
        logger.d(logTag, "variable = partitionLength: " + ByteUtils.bytesToHex(alPartSize));
        int bitCount = ByteUtils.bytesToInt(alPartSize);
        // Each bit stands for 4096 bytes, so a partition length of 65536 gives 16 bits.
        int totalBitNum = bitCount/4096;
        logger.d(logTag, "variable = totalBitNum: " + totalBitNum);

        byte[] bStatusSize = new byte[2];
        System.arraycopy(data, 17, bStatusSize, 0, 2);
        logger.d(logTag, "variable = eraseStatusSize: " + ByteUtils.bytesToHex(bStatusSize));
        int eraseStatusByteLen = ByteUtils.combineBytes(bStatusSize[1], bStatusSize[0]);
        logger.d(logTag, "variable = eraseStatusByteLen: " + eraseStatusByteLen);
        // A status length that is negative or longer than the bytes after offset 19 rejects the
        // answer before any copy is made.
        if (eraseStatusByteLen < 0 || data.length - 19 < eraseStatusByteLen) {
            return false;
        }

        byte[] eraseStatus  = new byte[eraseStatusByteLen];
        System.arraycopy(data, 19, eraseStatus, 0, eraseStatusByteLen);
        logger.d(logTag, "variable = eraseStatus: " + ByteUtils.bytesToHex(eraseStatus));

        // The key is the address hex followed by the role hex, the same form loadPartitionCommands
        // uses when storing requests.
        BasePacket cmd = stepCmds.get(ByteUtils.bytesToHex(alPartAddress)+ByteUtils.byteToHex(role));
        if (cmd != null) {
            // A second answer for a stopped request returns false and adds nothing, so bits are
            // never appended twice.
            if (cmd.isStopped()) {
                return false;
            }
            cmd.stop();
            // Role 0 is counted as the agent and any other role as the partner.
            if(role == 0){
                agentEraseBitTotal += totalBitNum;
                try {
                    agentEraseStatusBytes.write(eraseStatus);
                } catch (IOException e) {
                    logger.e(e);
                }
            }else {
                partnerEraseBitTotal += totalBitNum;
                try {
                    partnerEraseStatusBytes.write(eraseStatus);
                } catch (IOException e) {
                    logger.e(e);
                }
            }
            processedCount++;
            logger.d(logTag, "state = " + String.format(Locale.US, "GetPartitionEraseStatus: %d / %d", processedCount, totalCount));
        }
        // An answer whose key matches no request still returns true but changes no count or
        // bitmap.
        return true;
    }


    public final void updateEraseStatus(byte role, int bitTotal, byte[] eraseStatusBytes) {
        logger.d(logTag, "state = role:" + role + "; isRight:" + device.isComplete());

        // The XOR picks the same map loadPartitionCommands filled: role 0 with device.isComplete()
        // true gives true XOR true, which is false, so the pending map is used.
        HashMap<String, CmdBuffer> stageMap = (role == 0)^device.isComplete()
                ? ValriTec.getCompletedStages()
                : ValriTec.getPendingStages();
        ArrayList<CmdBuffer> stages = new ArrayList<>(stageMap.values());


        // update buffer
        int erasedCount = 0;
        // bitLimit is the smallest of the reported bit total, the number of stored partitions and
        // the bits actually received; partitions beyond it keep their previous done flag and are
        // not counted as erased.
        int bitLimit = Math.min(bitTotal, Math.min(stages.size(), eraseStatusBytes.length * 8));
        for (int partIdx = 0; partIdx < bitLimit; partIdx++) {
            boolean isErased;
            // Bits are read most significant first: partition 10 tests byte 1 against mask 0x80 >>
            // 2, which is 0x20.
            if ((eraseStatusBytes[partIdx / 8] & (0x80 >> (partIdx % 8))) == (0x80 >> (partIdx % 8))) {
                isErased = true;
            } else {
                isErased = false;
            }
            stages.get(partIdx).done = isErased;
            if(isErased) erasedCount++;
            logger.d(logTag, "state = partition " + partIdx + " isErased: " + isErased);
        }

        if (role == 0) {
            // The partition count is the full map size, so a short bitmap leaves the erased count
            // below it and isCompleted does not pick CompareErase_stages.
            agentPartitionCount = stageMap.size();
            agentErasedCount = erasedCount;
        } else {
            partnerPartitionCount = stageMap.size();
            partnerErasedCount = erasedCount;
        }
    }
    
    /**
     * Loads a role's image into the given map as 4096-byte partitions starting at that role's base
     * address, then queues status requests covering the same range in maxBufferSize steps. Each
     * request is keyed by its start address and the role id, and if the stream fails the stage is
     * flagged with an error.
     */
    public final void loadPartitionCommands(Role role, InputStream stream, LinkedHashMap<String, CmdBuffer> stageMap) {
        int partitionAddress;
        if (role == Role.AGENT) {
            partitionAddress = device.getIndex();
        } else {
            partitionAddress = device.getPartnerStartAddress();
        }

        
        int totalLength = 0;
        byte[] buffer = new byte[4096];
        // The shared buffer starts as 0xFF bytes before the first read.
        Arrays.fill(buffer,(byte)-1);
        try {
            int bytesRead;
            while ((bytesRead = stream.read(buffer)) != -1) {
                // Every successful read counts as a full 4096 bytes, both in totalLength and in
                // the next partition address, whatever bytesRead was.
                totalLength += 4096;
                byte[] partAddress = ByteUtils.intToBytes(partitionAddress);
                stageMap.put(ByteUtils.bytesToHex(partAddress), new CmdBuffer(partAddress, buffer, bytesRead));
                partitionAddress += 4096;
            }
            // Ten partitions give 40960 bytes; if maxBufferSize were 16384, that is 2 full
            // requests and a last request of 8192 bytes.
            int blockCount = totalLength / maxBufferSize;
            int lastBlockSize = totalLength % maxBufferSize;

            byte[] getStatusSizeByte = ByteUtils.intToBytes(maxBufferSize);
            byte[] getLastStatusSizeByte = ByteUtils.intToBytes(lastBlockSize);
            int currentAddress;
            if(role == Role.AGENT){
                currentAddress = device.getIndex();
            }else{
                currentAddress = device.getPartnerStartAddress();
            }
            for (int n = 0; n < blockCount; n++) {
                byte[] startAddressByte = ByteUtils.intToBytes(currentAddress);

                //key for status map is address+role
                String key = ByteUtils.bytesToHex(startAddressByte)+ByteUtils.byteToHex(role.getId());
                StatusPacket cmd = new StatusPacket(role.getId(), device.getStatusByte(), startAddressByte, getStatusSizeByte);
                cmdQueue.offer(cmd);
                stepCmds.put(key,cmd);
                // currentAddress is left at the end of the last full request, so the remainder
                // request starts right after it.
                currentAddress += maxBufferSize;
            }

            if (lastBlockSize > 0) {
                byte[] startAddressByte = ByteUtils.intToBytes(currentAddress);
                String key = ByteUtils.bytesToHex(startAddressByte)+ByteUtils.byteToHex(role.getId());
                StatusPacket cmdL = new StatusPacket(role.getId(), device.getStatusByte(), startAddressByte, getLastStatusSizeByte);
                cmdQueue.offer(cmdL);
                stepCmds.put(key,cmdL);
            }
        } catch (IOException e) {
            // On a read failure the error is reported and the stage is marked failed, so the first
            // answer ends the update instead of going on with partial partitions.
            device.setVersion(e.getMessage());
            isErrorOccurred = true;
            errorCode = FotaStatus2.EXCEPTION;
        }
    }
}
