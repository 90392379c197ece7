/*
 * Checks, for roles 0 and 1, which firmware buffers on the device already hold the expected
 * content, so that later stages can be skipped. onStart picks one stage list per role.
 * buildCompareTasks turns the not-done prefix of each list into digest queries: one for the
 * prefix's last buffer, checked against that buffer's crc, and one for each group of earlier
 * buffers, checked against a digest computed here. checkResp matches each reply to its query and
 * stores the returned digest. Once every query is stopped, isCompleted runs getSkipType per role,
 * which clears valid on matching buffers and picks a StageType.
 */
package fota.stage;

import app.fota.FotaDevice;
import app.packet.BasePacket;
import app.packet2.ControlPacket;
import app.role.Role;
import app.util.ArrayUtil;
import util.ByteUtils;
import app.util.CrcUtil;
import valritec.ValriTec;
import valritec.ValriTec.CmdBuffer;
import valritec.ValriTec2.StageType;
import valritec.StageKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class TwsCompareStage extends ValriTec {
    /**
     * Maps the first buffer of each group to the buffers in that group. The key holds the hex
     * address and the role as a decimal string.
     */
    public HashMap<StageKey, ArrayList<CmdBuffer>> partitionChunks;
    /**
     * Holds the last not-done buffer of each role, keyed like the chunk groups. getSkipType clears
     * valid on it when its digest matches.
     */
    public HashMap<StageKey, CmdBuffer> lastPartitions;
    /**
     * Holds the final element of each role's full list, whether done or not, keyed by the role as
     * a decimal string. getSkipType compares its header with the last-partition header to tell a
     * full match from a partial one.
     */
    public HashMap<String, CmdBuffer> lastPartitionByRole;
    /**
     * Only buildCompareTasks fills this, with one entry per group. checkResp tests its keys first
     * when it routes a reply.
     */
    public HashMap<StageKey, byte[]> chunkSha1s; //计算主从机chunk Sha1校验和
    public HashMap<StageKey, byte[]> sha2Expected; //地址和CRC校验和
    public HashMap<StageKey, byte[]> chunkSha1Received; //主从机chunk Sha1校验和返回
    public HashMap<StageKey, byte[]> sha2Received; //主从机chunk CRC校验和返回
    /**
     * Staging queue for the commands built by buildCompareTasks. onStart moves them into cmdQueue
     * only if building finished without an exception.
     */
    public Queue<BasePacket> pendingCommands;
    /**
     * totalCount and comparedCount are used only for the progress line logged in checkResp.
     */
    public int totalCount = 0;
    public int comparedCount = 0;


    public TwsCompareStage(FotaDevice device) {
        super(device);
        // respRaceType 93 is the same value that checkResp requires of raceType.
        raceId = 1073;
        respRaceType = 93;
        logTag = "24_TwsCompareExt";
    }

    @Override
    public final void onStart() {
        logger.d("", "fota_step = " + "TWS Compare Partition");
        // All maps are recreated on each start, so results from an earlier run are not reused. The
        // LinkedHashMap insertion order also fixes the order in which group commands are built.
        this.partitionChunks = new LinkedHashMap();
        this.lastPartitions = new LinkedHashMap();
        this.lastPartitionByRole = new LinkedHashMap();
        this.chunkSha1s = new LinkedHashMap();
        this.sha2Expected = new LinkedHashMap();
        this.chunkSha1Received = new LinkedHashMap();
        this.sha2Received = new LinkedHashMap();
        this.pendingCommands = new ConcurrentLinkedQueue();
        byte[] ffChunk = new byte[4096];
        Arrays.fill(ffChunk, (byte) -1);
        try {
            ArrayList SO;
            ArrayList S1;
            // When the device is complete, role 0 checks the pending stages and role 1 the
            // completed ones. Otherwise the two are swapped. getSkipType uses the same mapping
            // when it resets valid flags.
            if (device.isComplete()) {
                SO = new ArrayList(ValriTec.getPendingStages().values());
                S1 = new ArrayList(ValriTec.getCompletedStages().values());
            } else {
                SO = new ArrayList(ValriTec.getCompletedStages().values());
                S1 = new ArrayList(ValriTec.getPendingStages().values());
            }
            // A role whose first buffer is already done gets no queries. Any exception, for
            // example get(0) on an empty list, is logged and ends onStart before any command
            // reaches cmdQueue.
            if (!((CmdBuffer) SO.get(0)).done) {
                buildCompareTasks((byte) 0, SO);
            }
            if (!((CmdBuffer) S1.get(0)).done) {
                buildCompareTasks((byte) 1, S1);
            }
        } catch (Exception e) {
            logger.e(e);
            return;
        }
        for (BasePacket cmd = pendingCommands.poll(); cmd != null; cmd = pendingCommands.poll()) {
            cmdQueue.add(cmd);
        }
        this.comparedCount = 0;
        // The total counts every command in cmdQueue at this point and serves as the denominator
        // in the progress log.
        this.totalCount = cmdQueue.size();
    }

    @Override
    public final boolean isCompleted() {
        // Completion waits until checkResp has stopped every query. getSkipType is only reached
        // after that, and it also marks buffers valid or invalid as a side effect.
        for (BasePacket cmd : stepCmds.values()) {
            if (!cmd.isStopped()) {
                return false;
            }
        }
        StageType agentSkipType = getSkipType(String.valueOf(0));
        StageType clientSkipType = getSkipType(String.valueOf(1));
        this.device.setPhase(clientSkipType);
        logger.d(logTag, "variable = agentSkipType: " + agentSkipType.toString());
        logger.d(logTag, "variable = clientSkipType: " + clientSkipType.toString());
        // Combines the two roles. If agent is All_stages, the result is All_stages. Otherwise, if
        // client is All_stages or Erase_stages, the result is Erase_stages when agent is also
        // Erase_stages and Client_Erase_stages when it is not. In every other case it stays
        // Sinlge_StateUpdate_stages. Example: agent None and client All_stages give
        // Client_Erase_stages.
        this.mSkipTypes = StageType.Sinlge_StateUpdate_stages;
        if (agentSkipType == StageType.All_stages) {
            this.mSkipTypes = StageType.All_stages;
        } else if (clientSkipType == StageType.All_stages || clientSkipType == StageType.Erase_stages) {
            if (agentSkipType == StageType.Erase_stages) {
                this.mSkipTypes = StageType.Erase_stages;
            } else {
                this.mSkipTypes = StageType.Client_Erase_stages;
            }
        }
        StageType stageType = StageType.All_stages;
        if (clientSkipType == stageType) {
            this.device.setOption(Role.PARTNER);
            logger.d(logTag, "state = client SKIP All_stages, variable = mProgressRoleIndex: " + Role.PARTNER);
        }
        logger.d(logTag, "variable = mSkipType: " + this.mSkipTypes.toString());
        return true;
    }

    @Override
    public final boolean checkResp(int respType, byte[] resp, byte status, int raceType) {
        // Reply layout: byte 8 is matched as the role, bytes 9 to 12 hold the address, 13 to 16
        // the length and 17 to 48 a 32-byte digest. A reply shorter than 49 bytes makes arraycopy
        // throw.
        if (raceType != 93) {
            logger.d(logTag, "variable = raceType: " + raceType);
            return false;
        } else if (status != 0) {
            return false;
        } else {
            byte role = resp[7];
            byte partition = resp[8];
            byte[] stageAddress = new byte[4];
            System.arraycopy(resp, 9, stageAddress, 0, 4);
            byte[] length = new byte[4];
            System.arraycopy(resp, 13, length, 0, 4);
            byte[] sha2Received = new byte[32];
            System.arraycopy(resp, 17, sha2Received, 0, 32);
            // Must match the key format in buildCompareTasks, hex address followed by the hex role
            // byte, or the query is never stopped.
            String key = ByteUtils.toHexString(stageAddress) + ByteUtils.byteToHex(partition);
            StageKey mapKey = new StageKey();
            mapKey.firstPart = ByteUtils.toHexString(stageAddress);
            mapKey.secondPart = String.valueOf(partition);
            BasePacket cmd = stepCmds.get(key);
            if (cmd != null) {
                // A repeated reply for a query that is already stopped is rejected. This keeps
                // comparedCount from counting it twice.
                if (cmd.isStopped()) {
                    return false;
                }
                cmd.stop();
                this.comparedCount++;
                logger.d(logTag, "state = " + String.format(Locale.US, "Comparing: %d / %d", comparedCount, totalCount));
            }
            // A digest is stored even when no query matches. Group keys are checked first, then
            // last-partition keys. Replies for any other key are accepted and dropped.
            if (chunkSha1s.containsKey(mapKey)) {
                this.chunkSha1Received.put(mapKey, sha2Received);
                return true;
            } else if (!sha2Expected.containsKey(mapKey)) {
                return true;
            } else {
                this.sha2Received.put(mapKey, sha2Received);
                return true;
            }
        }
    }

    public final void buildCompareTasks(Byte role, ArrayList<CmdBuffer> buffers) {
        int count = buffers.size();
        // The final element of the whole list is recorded even when it is done.
        lastPartitionByRole.put(String.valueOf(role), buffers.get(buffers.size() - 1));
        int index = -1;
        // Finds the end of the not-done prefix. Example: done flags [F, F, F, T, F] give index 2,
        // and a done first buffer gives -1.
        for (int i = 0; i < count; i++) {
            if (buffers.get(i).done) {
                break;
            }
            index = i;
        }
        logger.d(logTag, "variable = theLastNotErasedIndex: " + index);
        if (index >= 0) {
            CmdBuffer lastCmd = buffers.get(index);
            byte[] address = lastCmd.header;
            byte[] length = ByteUtils.intToBytes(lastCmd.length);
            String key = ByteUtils.toHexString(address) + ByteUtils.byteToHex(role);
            StageKey mapKey = new StageKey();
            mapKey.secondPart = String.valueOf(role);
            mapKey.firstPart = ByteUtils.toHexString(address);
            logger.d(logTag, "variable = target role: " + ByteUtils.byteToHex(role.byteValue()));
            lastPartitions.put(mapKey, lastCmd);
            // The expected digest for the prefix's last buffer is taken from its stored crc rather
            // than computed here.
            sha2Expected.put(mapKey, lastCmd.crc);
            ControlPacket cmd = new ControlPacket(role, device.getStatusByte(), address, length);
            pendingCommands.offer(cmd);
            stepCmds.put(key, cmd);
        }
        // Groups are only built when at least one buffer comes before the last one.
        if (index > 0) {
            ArrayList<CmdBuffer> chunks = new ArrayList();
            byte[] chunk = new byte[0];
            // Sets how many buffers go into one group. If maxBufferSize is below 4096 this is 0,
            // and i % chunkCmdCount throws an ArithmeticException.
            int chunkCmdCount = ValriTec.maxBufferSize / 4096;
            StageKey mapKey = null;
            for (int i = 0; i < index; i++) {
                // Example: with 4 buffers per group and index 10, groups start at i = 0, 4 and 8.
                // They are flushed at i = 3, 7 and 9, giving groups of 4, 4 and 2 buffers.
                int offset = i % chunkCmdCount;
                CmdBuffer cmd = (CmdBuffer) buffers.get(i);
                if (offset == 0) {
                    chunks = new ArrayList();
                    chunk = new byte[0];
                    mapKey = new StageKey();
                    mapKey.firstPart = ByteUtils.toHexString(cmd.header);
                    mapKey.secondPart = String.valueOf(role);
                }
                if (!cmd.done) {
                    chunks.add(cmd);
                    chunk = ArrayUtil.concat(chunk, cmd.data);
                }
                // The i == index - 1 test flushes a last group that is not full.
                if (offset == chunkCmdCount - 1 || i == index - 1) {
                    this.partitionChunks.put(mapKey, chunks);
                    // The expected digest covers the concatenated data of the group's buffers, in
                    // list order.
                    this.chunkSha1s.put(mapKey, CrcUtil.digest(chunk));
                }
            }
            // partitionChunks may already hold the other role's groups from an earlier call, so
            // only this role's keys get commands.
            for (StageKey stageKey : this.partitionChunks.keySet()) {
                if (stageKey.secondPart.equals(String.valueOf(role))) {
                    ArrayList<CmdBuffer> list = this.partitionChunks.get(stageKey);
                    if (list.size() > 0) {
                        byte[] address2 = list.get(0).header;
                        int length2 = 0;
                        Iterator size = list.iterator();
                        while (size.hasNext()) {
                            // The query length is the sum of the group's buffer lengths, starting
                            // at the first buffer's header address.
                            length2 += ((CmdBuffer) size.next()).length;
                        }
                        byte[] byteLength2 = ByteUtils.intToBytes(length2);
                        String key2 = ByteUtils.toHexString(address2) + ByteUtils.byteToHex(role);
                        logger.d(logTag, "variable = target role: " + ByteUtils.byteToHex(role.byteValue()));
                        ControlPacket chunkCmd = new ControlPacket(role, device.getStatusByte(), address2, byteLength2);
                        pendingCommands.offer(chunkCmd);
                        this.stepCmds.put(key2, chunkCmd);
                    }
                }
            }
        }
    }

    // Compares the returned SHA values with the expected ones to decide which stages the role may skip
    public final StageType getSkipType(String role) {
        this.logger.d(logTag, "state = getSkipTypeV2, role = " + role.toString());
        // The result stays None when a last-partition digest differs and every group matches, or
        // when no groups exist.
        StageType stageType = StageType.None;
        List<StageKey> mapKeyListTargetSha1 = new ArrayList();
        List<StageKey> mapKeyListTargetSha2 = new ArrayList();
        StageKey keyOfLastPartition = new StageKey();
        for (StageKey key : this.sha2Expected.keySet()) {
            if (key.secondPart.equals(role)) {
                mapKeyListTargetSha2.add(key);
                // Each call of buildCompareTasks adds at most one last-partition key per role, so
                // this ends up as that role's single key.
                keyOfLastPartition = key;
            }
        }
        // No last-partition key means this role got no queries, because its first buffer was done
        // or its list was skipped. The result is then Erase_stages.
        if (mapKeyListTargetSha2.size() == 0) {
            this.logger.d(logTag, "variable = mapKeyListTargetSha2.size() is 0");
            stageType = StageType.Erase_stages;
        } else {
            for (StageKey key : this.chunkSha1s.keySet()) {
                if (key.secondPart.equals(role)) {
                    mapKeyListTargetSha1.add(key);
                }
            }
            boolean isSha2Equal = true;
            for (StageKey key : mapKeyListTargetSha2) {
                // A missing reply leaves the received value null, which counts as a mismatch
                // unless the expected crc is also null.
                if (Arrays.equals(this.sha2Expected.get(key), this.sha2Received.get(key))) {
                    this.logger.d(logTag, "variable = SHA2 address: " + key.firstPart + ", role: " + key.secondPart + ", mIsDiff: false");
                    this.lastPartitions.get(key).valid = false;
                } else {
                    this.logger.d(logTag, "variable = SHA2 address: " + key.firstPart + ", role: " + key.secondPart + ", isSha2Equal: false");
                    isSha2Equal = false;
                }
            }
            this.logger.d(logTag, "variable = isSha2Equal : " + isSha2Equal);
            // No groups and a matching last buffer mean only one buffer was compared.
            if (isSha2Equal && mapKeyListTargetSha1.size() == 0) {
                this.logger.d(logTag, "state = mapKeyListTargetSha1.size() is 0");
                stageType = StageType.Erase_stages;
            } else {
                boolean isAllShaOneEqual = true;
                for (StageKey key : mapKeyListTargetSha1) {
                    // An empty group list leaves isAllShaOneEqual true.
                    if (Arrays.equals(this.chunkSha1s.get(key), this.chunkSha1Received.get(key))) {
                        for (CmdBuffer buffer : this.partitionChunks.get(key)) {
                            buffer.valid = false;
                            this.logger.d(logTag, "variable = SHA1 address: " + key.firstPart + ", role: " + key.secondPart + ", mIsDiff: false");
                        }
                    } else {
                        this.logger.d(logTag, "variable = SHA1 address: " + key.firstPart + ", role: " + key.secondPart + ", mIsDiff: true, isAllShaOneEqual: false");
                        isAllShaOneEqual = false;
                    }
                }
                this.logger.d(logTag, "variable = isAllShaOneEqual : " + isAllShaOneEqual);
                if (isAllShaOneEqual) {
                    if (isSha2Equal) {
                        // Equal headers mean the compared prefix reaches the end of the list, so
                        // every buffer matched and All_stages is returned. Example: five buffers,
                        // none done, give the same header. If buffer 3 is done the prefix ends at
                        // 2, the headers differ, and the result is Erase_stages.
                        if (Arrays.equals(this.lastPartitionByRole.get(role).header, this.lastPartitions.get(keyOfLastPartition).header)) {
                            stageType = StageType.All_stages;
                        } else {
                            stageType = StageType.Erase_stages;
                        }
                    }
                } else {
                    // One differing chunk sets valid back to true on every buffer of one list:
                    // the list this role compared in onStart. This undoes the per-chunk skips
                    // above.
                    this.logger.d(logTag, "step = reset all partition mIsDiff = true");
                    Iterator it;
                    // Maps the role to the list that onStart chose for it. Role "0" takes the
                    // pending stages exactly when the device is complete.
                    if (role.equals(String.valueOf(0)) == device.isComplete()) {
                        it = new ArrayList(ValriTec.getPendingStages().values()).iterator();
                        while (it.hasNext()) {
                            ((CmdBuffer) it.next()).valid = true;
                        }
                    } else {
                        it = new ArrayList(ValriTec.getCompletedStages().values()).iterator();
                        while (it.hasNext()) {
                            ((CmdBuffer) it.next()).valid = true;
                        }
                    }
                }
            }
        }
        return stageType;
    }
}
