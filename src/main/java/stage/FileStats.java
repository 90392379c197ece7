package stage;

import app.fota.relay.PartitionEntry;
import app.packet.BasePacket;
import app.packet.HeaderedPacket;
import app.packet.MmiStatus;
import com.lorvevel.liblogger.LorvevelLogger;
import fota.BaseFotaManager;
import model.FotaError;
import model.FotaStage;
import util.ByteUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A stage of the partition-table update engine (fota.BaseFotaManager): the packets one command
 * sends, the answers it waits for, and what it learned. A relay stage wraps its packets into
 * 0x0D01 for the partner. The stages were written with three spellings of the same fields; each
 * spelling is kept here, and the engine reads them through name(), outerId(), innerId() and the
 * like.
 */
public abstract class FileStats {

    /** Stages the engine skips after this one. */
    public enum Stage { None, CompareErase_stages }

    /** Reports of a stage to its engine. */
    public interface Listener {
        void onBatteryLevel(byte role, int level);

        default void update(byte role, int level) {
            onBatteryLevel(role, level);
        }

        void onError(FotaStage stage, FotaError error);

        void onErrorMessage(FotaStage stage, FotaError error, String message);
    }

    /** One 4 KiB block of an image at its flash address (id). */
    public static class Entry {
        public byte[] id;
        public int length;
        public byte[] data;
        /** Part of the image to write. */
        public boolean selected = true;
        /** Already erased on the device. */
        public boolean done;

        public Entry(byte[] id, byte[] data, int length) {
            this.id = id;
            this.data = Arrays.copyOf(data, length);
            this.length = length;
        }
    }

    // Shared by the stages of a run: the partition table of the last query, the blocks of the
    // image being sent and the counts the progress is measured by, per role id.
    public static boolean doingCommit;
    public static boolean actionPending;
    public static PartitionEntry[] partitionEntries = new PartitionEntry[0];
    public static PartitionEntry[] partitions = partitionEntries;
    public static List<Entry> entries = new ArrayList<>();
    public static final int[] blockCount = new int[2];
    public static final int[] writePackets = new int[2];
    public static final int[] eraseCount = new int[2];
    public static final int[] writeCount = new int[2];

    public String stageName, tag, name;
    /** The command id; for a relay stage the id of the wrapped command. */
    public int commandId, packetId;
    /** The answer type of the (wrapped) command. */
    public int respType, respCmd, responseGroup, responseType;
    /** The id a stage's packets go out with when it is not its command id (0x0D01 for relays). */
    public int group, vendorId, requestId;
    /** The type of a relay's answer. */
    public int cmd, commandGroup, requestType;
    public boolean expectsResponse, hasResponse;
    public FotaStage operation, command, relayType;
    public FotaError fotaError, error;
    public boolean errorOccurred, disconnected, failed;
    public boolean pendingReset, committed;
    public int retryCount, result;
    public int timeoutMs = 9000;
    public boolean quietMode;
    public Stage next = Stage.None;
    public boolean completed;
    public int totalCount;

    public BaseFotaManager manager, device;
    public Listener listener, stats;
    public LorvevelLogger logger = LorvevelLogger.getInstance(), log = logger;
    public Queue<BasePacket> packetQueue = new ConcurrentLinkedQueue<>(), queue = packetQueue;
    public Map<String, BasePacket> packetMap = new ConcurrentHashMap<>(), pending = packetMap, sentPackets = packetMap;

    public FileStats(BaseFotaManager manager) {
        this.manager = this.device = manager;
        this.listener = this.stats = manager;
    }

    // Each stage fills its packets in one of these.
    public void genPackets() {}

    public void execute() {}

    public void buildPackets() {}

    public MmiStatus parseResponse(int id, byte[] packet, byte status, int type) {
        return onResponse(id, packet, status, type);
    }

    public MmiStatus onResponse(int id, byte[] packet, byte status, int type) {
        return toMmiStatus(status);
    }

    /** Builds the packets; the engine sends them. */
    public final void build() {
        genPackets();
        execute();
        buildPackets();
        totalCount = packetQueue.size();
    }

    /** Hands an answer to the stage; a relay stage gets the wrapped answer. */
    public final MmiStatus handleResp(byte[] packet) {
        byte[] frame = isRelay() ? innerFrame(packet) : packet;
        MmiStatus status = parseResponse(ByteUtils.bytesToU16(frame[5], frame[4]), frame, frame[6], frame[1]);
        partitions = partitionEntries;
        return status;
    }

    public final boolean isExpectedResp(int id, int type, byte[] packet) {
        if (isRelay()) {
            if (id != 0x0D01 || type != outerType() || packet.length < 14) return false;
            byte[] inner = innerFrame(packet);
            return ByteUtils.bytesToU16(inner[5], inner[4]) == innerId() && inner[1] == respTypeOf();
        }
        return id == outerId() && (respTypeOf() == 0 || type == respTypeOf());
    }

    public static byte[] innerFrame(byte[] packet) {
        return Arrays.copyOfRange(packet, 8, packet.length);
    }

    public final String name() {
        return stageName != null ? stageName : tag != null ? tag : name;
    }

    public final int outerId() {
        int id = group | vendorId | requestId;
        return id != 0 ? id : commandId;
    }

    public final int innerId() {
        return packetId != 0 ? packetId : commandId;
    }

    public final int outerType() {
        return cmd | commandGroup | requestType;
    }

    public final int respTypeOf() {
        return respType | respCmd | responseGroup | responseType;
    }

    public final boolean isRelay() {
        return outerId() == 0x0D01;
    }

    /** Relays say so; a direct command does when it names an answer type or an id of its own. */
    public final boolean expects() {
        return expectsResponse || hasResponse || (!isRelay() && (respTypeOf() != 0 || group != 0));
    }

    public final FotaStage stage() {
        return operation != null ? operation : command != null ? command : relayType != null ? relayType : FotaStage.Unknown;
    }

    public final FotaError getError() {
        return fotaError != null ? fotaError : error;
    }

    public final boolean isPendingReset() {
        return pendingReset || committed;
    }

    public boolean isErrorOccurred() {
        return errorOccurred || disconnected || failed;
    }

    /** Done once every packet it keeps has been answered with success. */
    public boolean isCompleted() {
        for (BasePacket packet : packetMap.values()) {
            if (packet.getStatus() != MmiStatus.Success) {
                return false;
            }
        }
        markCompleted();
        return true;
    }

    public final int getCompletedCount() {
        int n = 0;
        for (BasePacket packet : packetMap.values()) {
            if (packet.getStatus() == MmiStatus.Success) n++;
        }
        return n;
    }

    public final void markCompleted() {
        completed = true;
    }

    public final void finish() {
        markCompleted();
    }

    /** Status 0, 0xD0 and 0xD1 are success; the stage's packet takes the result. */
    public final MmiStatus toMmiStatus(byte status) {
        MmiStatus result = status == 0 || status == (byte) 0xD0 || status == (byte) 0xD1 ? MmiStatus.Success : MmiStatus.Error;
        BasePacket packet = packetMap.get(name());
        if (packet != null) {
            packet.setStatus(result);
        }
        return result;
    }

    public final MmiStatus complete(byte status) {
        return toMmiStatus(status);
    }

    public final MmiStatus toPacketStatus(byte status) {
        return toMmiStatus(status);
    }

    /** An MMI request (0x0A00). */
    public final BasePacket createMmiPacket(byte[] payload) {
        return new BasePacket((byte) 0x5A, 0x0A00, payload);
    }

    public final BasePacket buildRequest(byte[] payload) {
        return createMmiPacket(payload);
    }

    /** A relay stage's packet goes to the partner inside 0x0D01. */
    public final BasePacket wrap(BasePacket packet) {
        return isRelay() ? new HeaderedPacket(manager.partnerHeader, packet) : packet;
    }

    public final BasePacket wrapPacket(BasePacket packet) {
        return wrap(packet);
    }

    public final List<Entry> getEntries() {
        return entries;
    }

    public final void setEntries(List<Entry> blocks) {
        entries = blocks;
    }

    public final void setErased(int index, boolean erased) {
        if (index < entries.size()) {
            entries.get(index).done = erased;
        }
    }

    /** Logs how many blocks still need an erase. */
    public final void refreshEntries() {
        int left = 0;
        for (Entry e : entries) {
            if (e.selected && !e.done) left++;
        }
        logger.d(name(), "blocks to erase: " + left + " of " + entries.size());
    }

    public final int getEraseCount(int role) {
        return eraseCount[role];
    }

    public final void setEraseCount(int role, int count) {
        eraseCount[role] = count;
    }

    public final int getWriteCount(int role) {
        return writeCount[role];
    }

    public final void setWriteCount(int role, int count) {
        writeCount[role] = count;
    }

    public final int getBlockCount(int role) {
        return blockCount[role];
    }

    public final void setBlockCount(int role, int count) {
        blockCount[role] = count;
    }

    public final void setTotalWritePackets(int role, int count) {
        writePackets[role] = count;
    }

    public final void logEraseCounts() {
        logger.d(name(), "erase count agent: " + eraseCount[0] + ", partner: " + eraseCount[1]);
    }

    /** Pages of the image to write for a role, including those skipped as blank. */
    public static int getRemainingCount(int role) {
        return writePackets[role];
    }

    /** Blocks of the image for a role, including those already erased. */
    public static int getTotalCount(int role) {
        return blockCount[role];
    }
}
