/*
 * Checks which firmware blocks in the stage map already match what the device holds, by comparing
 * digests for the same address ranges. onStart plans the checks through queueComparisons, which
 * fills the shared key maps and enqueues one ControlPacket per range. checkResp matches each reply
 * to its packet by address plus role and stores the device digest next to the expected one. Once
 * every packet is stopped, isCompleted calls resolveSkipType, which compares the two sides, clears
 * or sets each block's valid flag and picks the StageType. onStart recreates all maps, so each run
 * starts from empty maps.
 */
package app.fota.stage;

import app.fota.FotaDevice;
import app.packet.BasePacket;
import app.packet2.ControlPacket;
import app.util.ArrayUtil;
import util.ByteUtils;
import app.util.CrcUtil;
import valritec.ValriTec;
import valritec.StageKey;
import valritec.ValriTec2.StageType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ComparePartitionStage extends ValriTec {

    /**
     * Groups of consecutive blocks keyed by the first block's address and role; resolveSkipType
     * clears valid on every block of a group whose digest matches.
     */
    public HashMap<StageKey, ArrayList<CmdBuffer>> chunkGroups;
    /**
     * Holds the single block at the last index found by queueComparisons, which is checked on its
     * own against its crc.
     */
    public HashMap<StageKey, CmdBuffer> partitionByKey;
    /**
     * Last block of the full list for each role, used to tell whether the singly checked block is
     * also the end of the image.
     */
    public HashMap<String, CmdBuffer> lastPartitionByRole;

    /**
     * Expected values: agentSha1 holds CrcUtil.checksum over each group's concatenated data, and
     * agentSha2 holds the single block's crc; clientSha1 and clientSha2 receive the device's
     * 32-byte value under the same keys.
     */
    public HashMap<StageKey, byte[]> agentSha1;
    public HashMap<StageKey, byte[]> agentSha2;
    public HashMap<StageKey, byte[]> clientSha1;
    public HashMap<StageKey, byte[]> clientSha2;

    /**
     * totalCompares is the queue length after planning and comparedCount the replies seen; both
     * are used only in the progress log.
     */
    public int totalCompares = 0, comparedCount = 0;

    public ComparePartitionStage(FotaDevice device) {
        super(device);
        raceId = 1073;
        respRaceType = 93;
        logTag = "14_CompareExt";
    }

    @Override
    public final void onStart() {
        logger.d("", "fota_step = Compare Partition");

        chunkGroups = new HashMap<>();
        partitionByKey = new HashMap<>();
        lastPartitionByRole = new HashMap<>();

        agentSha1 = new HashMap<>();
        agentSha2 = new HashMap<>();
        clientSha1 = new HashMap<>();
        clientSha2 = new HashMap<>();

        byte[] bytes = new byte[4096];
        Arrays.fill(bytes, (byte) 0xFFFF);
        try {
            ArrayList<CmdBuffer> cmdBuffers = new ArrayList<>(getStages().values());
            // Planning happens only when the first block is not done; otherwise nothing is queued
            // and resolveSkipType later finds no keys and returns Erase_stages. An empty stage
            // list makes get(0) throw, and a maxBufferSize below 4096 makes the group size zero so
            // the modulo in queueComparisons throws; both are caught below and end onStart before
            // the totals are set.
            if (!cmdBuffers.get(0).done) {
                queueComparisons((byte) 0x00, cmdBuffers);
            }
        } catch (Exception e) {
            logger.e(e);
            return;
        }

        totalCompares = cmdQueue.size();
        comparedCount = 0;
    }

    @Override
    public final boolean isCompleted() {
        for (BasePacket packet : stepCmds.values()) {
            if (!packet.isStopped()) {
                return false;
            }
        }

        logger.d(logTag, "state = all resp collected");

        // The role string is "0", which matches String.valueOf of role byte 0 used when the keys
        // were built.
        StageType agentSkipType = resolveSkipType(String.valueOf((byte) 0));

        StageType clientSkipType = StageType.All_stages;

        logger.d(logTag, "state = agentSkipType: " + agentSkipType.toString());
        logger.d(logTag, "state = clientSkipType: " + clientSkipType);

        // The device side is fixed to All_stages, so the result is adopted only when it is
        // All_stages or Erase_stages; None leaves mSkipTypes as it was.
        if (agentSkipType == clientSkipType || agentSkipType == StageType.Erase_stages) {
            this.mSkipTypes = agentSkipType;
        }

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

        // Counted before the packet lookup, so a repeated reply for an already stopped packet
        // still advances the counter.
        comparedCount++;
        logger.d(logTag, "state = " + String.format(Locale.US, "Comparing: %d / %d", comparedCount, totalCompares));

        String cmdKey;
        // Reply layout: role at byte 8, 4-byte start address at 9..12, 4-byte length at 13..16 and
        // a 32-byte digest at 17..48; the key takes the same form queueComparisons used for
        // stepCmds.
        byte role = resp[8];

        byte[] partitionAddress = new byte[4];
        System.arraycopy(resp, 9, partitionAddress, 0, 4);
        cmdKey = ByteUtils.toHexString(partitionAddress) + ByteUtils.byteToHex(role);

        StageKey stageKey = new StageKey();
        stageKey.firstPart = ByteUtils.toHexString(partitionAddress);
        stageKey.secondPart = String.valueOf(role);

        // A reply whose key has no packet is still recorded; a reply for an already stopped packet
        // is rejected as a duplicate.
        BasePacket packet = stepCmds.get(cmdKey);
        if (packet != null) {
            if (packet.isStopped()) {
                return false;
            }
            packet.stop();
        }

        byte[] partitionLength = new byte[4];
        System.arraycopy(resp, 13, partitionLength, 0, 4);

        byte[] crc32Bytes = new byte[32];
        System.arraycopy(resp, 17, crc32Bytes, 0, 32);

        // The same digest goes into whichever client map has an expected entry under this key, so
        // the kind of reply is told apart only by which agent map holds the address.
        if (agentSha1.containsKey(stageKey)) {
            clientSha1.put(stageKey, crc32Bytes);
        }
        if (agentSha2.containsKey(stageKey)) {
            clientSha2.put(stageKey, crc32Bytes);
        }

        return true;
    }

    public final void queueComparisons(Byte role, ArrayList<CmdBuffer> cmdBuffers) {
        int cmdLen = cmdBuffers.size();
        lastPartitionByRole.put(String.valueOf(role), cmdBuffers.get(cmdLen - 1));
        // Index of the last block before the first already-erased one
        int lastALIndex = -1;
        // Example: done flags F,F,F,T,F give lastALIndex 2; if the first block is already done it
        // stays -1 and nothing is queued.
        for (int i = 0; i < cmdLen; i++) {
            if (cmdBuffers.get(i).done) {
                break;
            }
            lastALIndex = i;
        }
        if (lastALIndex >= 0) {
            CmdBuffer alCmdBuffer = cmdBuffers.get(lastALIndex);
            byte[] address = alCmdBuffer.header;
            byte[] length = ByteUtils.toBytes(alCmdBuffer.length);
            String alCmdKey = ByteUtils.toHexString(address) + ByteUtils.byteToHex(role);
            StageKey stageKey = new StageKey();
            stageKey.firstPart = ByteUtils.toHexString(address);
            stageKey.secondPart = String.valueOf(role);
            partitionByKey.put(stageKey, alCmdBuffer);

            // The block's own crc is the expected value for this single-block request.
            agentSha2.put(stageKey, alCmdBuffer.crc);

            // This request is queued ahead of all the group requests.
            ControlPacket alcmdPacket = new ControlPacket(
                    role,
                    device.getStatusByte(),
                    address, length);
            cmdQueue.offer(alcmdPacket);
            stepCmds.put(alCmdKey, alcmdPacket);
        }

        // Needs at least one block before lastALIndex; with lastALIndex 0 only the single-block
        // request exists.
        if (lastALIndex > 0) {
            ArrayList<CmdBuffer> buffers = new ArrayList<>();
            byte[] data = new byte[0];
            StageKey stageKey = null;
            // Group the preceding blocks into chunks of maxBufferSize bytes
            int diffStage = maxBufferSize / 4096;
            for (int i = 0; i < lastALIndex; i++) {
                // Example: maxBufferSize 16384 gives diffStage 4; with lastALIndex 6, blocks 0-3
                // form one group and blocks 4-5 a second, which is closed early at i ==
                // lastALIndex - 1.
                int stageIndex = i % diffStage;
                CmdBuffer buffer = cmdBuffers.get(i);
                if (stageIndex == 0) {
                    buffers = new ArrayList<>();
                    data = new byte[0];
                    stageKey = new StageKey();
                    stageKey.firstPart = ByteUtils.toHexString(buffer.header);
                    stageKey.secondPart = String.valueOf(role);
                }
                // Every block below lastALIndex is not done, so each one is added here.
                if (!buffer.done) {
                    buffers.add(buffer);
                    data = ArrayUtil.concat(data, buffer.data);
                }
                if (stageIndex == diffStage - 1 || i == lastALIndex - 1) {
                    chunkGroups.put(stageKey, buffers);
                    // The entry is stored when a group closes, keyed by the address of its first
                    // block.
                    agentSha1.put(stageKey, CrcUtil.checksum(data));
                }
            }

            // Group requests follow in HashMap iteration order, one per non-empty group, with the
            // summed block lengths as the range length; for example, four 4096-byte blocks give
            // 16384.
            for (ArrayList<CmdBuffer> list : chunkGroups.values()) {
                if (list.size() > 0) {
                    int chunkLength = 0;
                    byte[] address = list.get(0).header;
                    for (CmdBuffer buffer : list) {
                        chunkLength += buffer.length;
                    }
                    byte[] length = ByteUtils.toBytes(chunkLength);
                    String acChunkKey = ByteUtils.toHexString(address) + ByteUtils.byteToHex(role);

                    ControlPacket acPacket = new ControlPacket(
                            role,
                            device.getStatusByte(),
                            address, length);
                    cmdQueue.offer(acPacket);
                    stepCmds.put(acChunkKey, acPacket);
                }
            }
        }
    }

    /**
     * Returns Erase_stages when nothing was planned for the role, or when only the single block
     * was checked and it matched. Returns All_stages when every digest matched and the single
     * block is the image's last block. Returns None in every other case.
     */
    public final StageType resolveSkipType(String role) {
        StageType skipType = StageType.None;
        List<StageKey> chunkKeys = new ArrayList<>();
        List<StageKey> alKeys = new ArrayList<>();
        StageKey alKey = new StageKey();
        // With several matching keys, alKey ends as whichever one comes last in iteration;
        // queueComparisons stores at most one per role.
        for (StageKey key : agentSha2.keySet()) {
            if (key.secondPart.equals(role)) {
                alKeys.add(key);
                alKey = key;
            }
        }
        if (alKeys.size() == 0) {
            return StageType.Erase_stages;
        }
        for (StageKey key : agentSha1.keySet()) {
            if (key.secondPart.equals(role)) {
                chunkKeys.add(key);
            }
        }
        boolean isSha2Equal = true;
        for (StageKey key : alKeys) {
            // A missing device digest reads as null and counts as a mismatch against a non-null
            // expected value.
            if (Arrays.equals(agentSha2.get(key), clientSha2.get(key))) {
                logger.d(logTag, "variable = SHA2 address: " + key.firstPart + ", role: " + key.secondPart + ", mIsDiff: false");
                partitionByKey.get(key).valid = false;
            } else {
                logger.d(logTag, "variable = SHA2 address: " + key.firstPart + ", role: " + key.secondPart + ", isSha2Equal: false");
                isSha2Equal = false;
            }
        }
        if (isSha2Equal) {
            if (chunkKeys.size() == 0) {
                return StageType.Erase_stages;
            }
        }

        boolean isAllShaOneEqual = true;
        for (StageKey key : chunkKeys) {
            if (Arrays.equals(agentSha1.get(key), clientSha1.get(key))) {
                for (CmdBuffer buffer : chunkGroups.get(key)) {
                    logger.d(logTag, "variable = SHA1 address: " + key.firstPart + ", role: " + key.secondPart + ", mIsDiff: false");
                    buffer.valid = false;
                }
            } else {
                logger.d(logTag, "variable = SHA1 address: " + key.firstPart + ", role: " + key.secondPart + ", mIsDiff: true, isAllShaOneEqual: false");
                isAllShaOneEqual = false;
            }
        }

        // If every group matches but isSha2Equal is false, this branch is skipped and skipType
        // stays None.
        if (isAllShaOneEqual) {
            if (isSha2Equal) {
                // Equal addresses mean no blocks follow the singly checked one, so the whole image
                // matched.
                byte[] lastAddress1 = lastPartitionByRole.get(role).header;
                byte[] lastAddress2 = partitionByKey.get(alKey).header;
                if (Arrays.equals(lastAddress1, lastAddress2)) {
                    return StageType.All_stages;
                } else {
                    skipType = StageType.Erase_stages;
                }
            }
        } else {
            logger.d(logTag, "step = reset all partition mIsDiff = true");
            // Any group mismatch sets valid on every stage, undoing the clears made above.
            List<CmdBuffer> buffers = new ArrayList<>(getStages().values());
            for (CmdBuffer buffer : buffers) {
                buffer.valid = true;
            }
        }

        return skipType;
    }
}
