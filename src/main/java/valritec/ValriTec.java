package valritec;

import app.fota.FotaDevice;
import app.fota.FotaStatus2;
import app.packet.BasePacket;
import app.packet.HeaderedPacket;
import scheduler.CmdPriority;
import util.ByteUtils;
import app.util.CrcUtil;
import host.HostScheduler;
import com.lorvevel.liblogger.LorvevelLogger;
import protocol.packet.PacketHeader;
import protocol.packet.PacketParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

/**
 * This class serves as the foundation for FOTA command lifecycle management.
 * It handles command preparation, retry mechanisms, priority scheduling,
 * response verification, and listener-based stage coordination.
 */
public abstract class ValriTec implements ValriTec2, HostScheduler.ScheduleEntry {

    public static int maxBufferSize = 256 * 1024;

    /**
     * Sequence number used to track command order.
     */
    public static int sequence = 0;

    /**
     * Number of packets polled in each transmission batch.
     */
    public static int pollBatchSize = 4;

    /**
     * Delay in milliseconds before dispatching a command.
     */
    public static int delayMs = 0;

    public static final byte[] defaultHeader = {0x00, 0x10, 0x00, 0x00};

    /**
     * These three maps stay null until their reset method runs.
     */
    public static LinkedHashMap<String, CmdBuffer> stagesByName = null;

    public static LinkedHashMap<String, CmdBuffer> pendingStages = null;

    public static LinkedHashMap<String, CmdBuffer> completedStages = null;

    /**
     * Commands currently in-flight awaiting responses.
     */
    public static ConcurrentMap<byte[], BasePacket> pendingCmds = new ConcurrentHashMap<>();

    public static int reserved1 = 0x00;
    public static int reserved2 = 0x00;
    public static int eraseTaskCount = 0x00;
    public static int writeTaskCount = 0x00;
    public static int reserved5 = 0x00;
    public static int diffStorageTaskCount = 0x00;
    public static int reserved7 = 0x00;
    public static int reserved8 = 0x00;
    public static int batchSize = 2;

    /**
     * Logging tag for debugging and tracing messages.
     */
    public String logTag = "Lorvevel_ValriTec";

    /**
     * Device that owns or coordinates this stage.
     */
    public FotaDevice device;

    /**
     * Command statistics for the current stage.
     */
    public int totalTaskCount = 0;
    public int completedTaskCount = 0;

    /**
     * Allow this stage to receive callback from another fota stage.
     */
    public StageType mSkipTypes = StageType.None;
    public HashMap<StageType, LinkedList<ValriTec>> mListeners = new HashMap<>();

    /**
     * Queue of commands awaiting execution.
     */
    public Queue<BasePacket> cmdQueue;

    /**
     * Map of steps to their corresponding commands.
     */
    public Map<String, BasePacket> stepCmds;

    public LorvevelLogger logger = LorvevelLogger.getInstance();
    public boolean isStopped = false;
    public int waitingRespCount = 0;
    public boolean verbose = false;

    /**
     * Error tracking flags.
     */
    public boolean isErrorOccurred = false;
    public FotaStatus2 errorCode = FotaStatus2.INTERRUPTED;

    /**
     * Timeout duration for commands in milliseconds.
     */
    public int timeout = 9000;

    /**
     * Stage-level command priority.
     */
    public CmdPriority priority = CmdPriority.Middle;

    /**
     * Command response metadata.
     */
    public int raceId = 0;
    public byte respRaceType = 0x5B;
    /**
     * -1 means only respRaceType is accepted; any other value is accepted as a second response
     * type.
     */
    public byte expectedRespRaceType = -1;
    public volatile boolean isRespSuccess;
    /**
     * Stays -1 until a response is handled.
     */
    public byte respCode = -1;
    public boolean useEncryption = false;
    public int encRequiredRespParam = 0x0D01;
    public byte encRequiredRespType = 0x5D;

    /**
     * Base constructor that assigns the device and initializes command structures.
     */
    public ValriTec(FotaDevice device) {
        this.device = device;
        this.cmdQueue = new ConcurrentLinkedQueue<>();
        this.stepCmds = new LinkedHashMap<>();
        this.respRaceType = 0x5b;
    }

    public static int getPollBatchSize() {
        return pollBatchSize;
    }

    public static LinkedHashMap<String, CmdBuffer> getStages() {
        return stagesByName;
    }

    public static LinkedHashMap<String, CmdBuffer> getCompletedStages() {
        return completedStages;
    }

    public static LinkedHashMap<String, CmdBuffer> getPendingStages() {
        return pendingStages;
    }

    public static void resetStages() {
        stagesByName = new LinkedHashMap<>();
    }

    public static void resetCompletedStages() {
        completedStages = new LinkedHashMap<>();
    }

    public static void resetPendingStages() {
        pendingStages = new LinkedHashMap<>();
    }

    /**
     * resetStages must run first, because putting into a null map throws NullPointerException.
     */
    public static void putStage(String name, CmdBuffer buffer) {
        stagesByName.put(name, buffer);
    }

    public static void setDelayMs(int delay) {
        delayMs = delay;
    }

    public static void setMaxBufferSize(int size) {
        maxBufferSize = size;
    }

    public static void setPollBatchSize(int size) {
        pollBatchSize = size;
    }

    /**
     * Returning false makes handleResp reject the response and leaves waitingRespCount unchanged.
     */
    public abstract boolean checkResp(int raceId, byte[] payload, byte status, int raceType);

    /**
     * Indicates who needs to receive notification.
     */
    @Override
    public final StageType getSkipType() {
        logger.d(logTag, "variable = mSkipType:" + mSkipTypes.toString());
        return mSkipTypes;
    }

    /**
     * Returns the expected response type for the current command.
     */
    @Override
    public final byte getRespType() {
        return respRaceType;
    }

    /**
     * Returns the maximum allowed time in milliseconds for this command's completion.
     */
    @Override
    public final int getTimeoutMs() {
        return timeout;
    }

    /**
     * Returns the total number of commands in the stage.
     */
    @Override
    public final int getTotalTaskCount() {
        return totalTaskCount;
    }

    /**
     * Returns the number of commands that have been sent but not yet answered.
     */
    @Override
    public final int getWaitingRespCount() {
        return waitingRespCount;
    }

    /**
     * Returns the number of commands that have been successfully executed.
     */
    @Override
    public final int getCompletedTaskCount() {
        return completedTaskCount;
    }

    /**
     * Returns the race id of this stage's command.
     */
    @Override
    public final int getRaceId() {
        return raceId;
    }

    /**
     * Returns a unique string used for command locking or grouping purposes.
     */
    @Override
    public final String getLockerKey() {
        return "LorvevelFOTA";
    }

    /**
     * Method to retrieve a callback list
     */
    @Override
    public final LinkedList<ValriTec> getListeners(StageType key) {
        // Returns null when no listener was added for this key.
        return mListeners.get(key);
    }

    /**
     * Method to add a callback
     */
    public final void addListener(StageType key, ValriTec listener) {
        // Listeners are appended in order, and the same stage can be added twice.
        if (mListeners.containsKey(key)) {
            mListeners.get(key).add(listener);
        } else {
            LinkedList<ValriTec> list = new LinkedList<>();
            list.add(listener);
            mListeners.put(key, list);
        }
    }

    /**
     * Returns true if the response matches the expected race ID and race type.
     * This ensures that only responses relevant to the current command are
     * processed, filtering out irrelevant or stray packets.
     */
    @Override
    public final boolean isExpectedResp(int raceId, int respType) {
        logger.d(logTag, "state = expected raceId: 0x" + String.format("%04X", this.raceId) + ", raceType: 0x" + String.format("%02X", respRaceType));
        // With no alternate type set, both id and type must match; otherwise the id must match and
        // the type may be either one.
        if (expectedRespRaceType == -1 && (raceId != this.raceId || respType != respRaceType))
            return false;
        if (expectedRespRaceType != -1 && (raceId != this.raceId || (respType != respRaceType && respType != expectedRespRaceType)))
            return false;
        return true;
    }

    /**
     * Constructs and returns the byte array representation of the commands.
     * In background mode it creates a multi-command batch packet,
     * otherwise it returns a single command.
     */
    @Override
    public final byte[] getData() {
        if (device.isEnabled()) {
            if (delayMs > 0) {
                logger.d(logTag, "state = delay sleeping: " + delayMs);
                try {
                    // Sleeps on the calling thread before every batch.
                    Thread.sleep(delayMs);
                } catch (Exception e) {
                    logger.e(e);
                }
            }
            logger.d(logTag, "variable = mWaitingRespCount: " + waitingRespCount);
            // Slots left in the device buffer; for example, a buffer of 4 with 1 unanswered allows
            // 3. At zero or below, only resends go out.
            int cmdLimit = device.getBufferSize() - waitingRespCount;
            return buildLongPacket(cmdLimit);
        }
        return buildSinglePacket();
    }

    /**
     * Returns the error code associated with this stage.
     */
    @Override
    public final FotaStatus2 getErrorCode() {
        return errorCode;
    }

    /**
     * Returns this stage's command priority, used for prioritization in the command queue.
     */
    @Override
    public final CmdPriority getPriority() {
        return priority;
    }

    /**
     * Checks the response against this stage, switches between background and
     * active mode by the busy bit of the status, and passes it on to checkResp.
     */
    @Override
    public final boolean handleResp(int raceId, byte[] packet, int raceType) {
        // Same id/type filter as isExpectedResp.
        if (expectedRespRaceType == -1) {
            if (raceId != this.raceId) {
                return false;
            }
            if (raceType != respRaceType) {
                return false;
            }
        } else {
            if ((raceId != this.raceId || raceType != respRaceType) && (raceId != this.raceId || raceType != expectedRespRaceType)) {
                return false;
            }
        }

        byte[] resp;
        int respType;
        int respId;
        // Encrypted responses are decoded, and only the fixed type/id pair is accepted, with the
        // status taken from the decoded bytes.
        if (useEncryption) {
            resp = PacketParser.getPayload(packet);
            respType = resp[1];
            respId = PacketParser.getRaceId(resp);
            if (respType != encRequiredRespType || respId != encRequiredRespParam) {
                return false;
            }
            respCode = PacketParser.getCode(resp);
        } else {
            // For plain responses the status sits at byte 6.
            respCode = packet[6];
            respId = raceId;
            resp = packet;
            respType = raceType;
        }

        if (device.isReady()) {
            // Bit 0x80 of the status byte is the busy flag; 0x81 means busy with status 0x01.
            if ((resp[6] & 0x80) == 128) {
                if (!device.isEnabled()) {
                    logger.d(logTag, "state = device is busy so switch to background mode");
                    device.setVerified(true);
                    device.resetState();
                }
                // Strips the busy bit so that checkResp and the success test see the plain status.
                resp[6] = respCode = (byte) (resp[6] & 0x7f);
            } else if (device.isEnabled()) {
                logger.d(logTag, "state = device is not busy so switch to active mode");
                device.setVerified(false);
                device.advance();
                device.isTransferring();
            }
        }

        if (verbose) {
            logger.d("", buildDebugMessage(raceId, packet, raceType));
        } else {
            logger.d("", "rsp = " + logTag + ", race_id = 0x" + ByteUtils.shortToHex((short) raceId) + ", race_type = 0x" + ByteUtils.byteToHex((byte) raceType) + ", status = " + ByteUtils.byteToHex(respCode));
        }

        // Set before checkResp, so a rejected response still updates the success flag.
        isRespSuccess = respCode == 0;

        if (!checkResp(respId, resp, respCode, respType)) {
            if (respCode == 0) {
                logger.d(logTag, "state = not the expected type or is a duplicate resp");
            }
            return false;
        }

        // Only accepted responses lower the count, and it never goes below zero.
        if (waitingRespCount > 0) {
            waitingRespCount--;
        }
        logger.d(logTag, "variable = mWaitingRespCount: " + waitingRespCount);
        return true;
    }

    public void onStart() {}

    /**
     * Returns true if the command queue is empty, meaning no more commands need to be sent.
     */
    @Override
    public final boolean isCmdQueueEmpty() {
        return cmdQueue.isEmpty();
    }

    /**
     * Returns true if an error occurred during command processing.
     */
    @Override
    public boolean isErrorOccurred() {
        return isErrorOccurred;
    }

    /**
     * Returns true if the most recent command response indicates success (status code 0x00).
     */
    @Override
    public final boolean isRespStatusSuccess() {
        logger.d(logTag, "variable = mIsRespSuccess: " + isRespSuccess);
        return isRespSuccess;
    }

    /**
     * Returns true if the stage has been stopped.
     */
    @Override
    public final boolean isStopped() {
        return isStopped;
    }

    /**
     * Returns true if any command in the stage has reached its retry limit.
     * Otherwise re-queues every command that is not stopped and returns false.
     */
    @Override
    public final boolean isRetryUpToLimit() {
        logger.d(logTag, "function = isRetryUpToLimit()");
        // Rebuilds the queue from stepCmds in insertion order. On the first exhausted command it
        // returns at once, so commands after it are not re-queued.
        cmdQueue.clear();
        for (BasePacket cmd : stepCmds.values()) {
            if (cmd.isRetryExhausted()) {
                logger.d(logTag, "state = retry reach upper limit: " + cmd.toHexString());
                return true;
            }
            if (!cmd.isStopped()) {
                // A command gets a positive timeout (its send sequence) when sent. Unsent commands
                // are re-queued without counting a retry.
                if (cmd.getTimeout() > 0) {
                    cmd.incrementRetryCount();
                    logger.d(logTag, "state = retry cmd race id: " + ByteUtils.bytesToHex(cmd.getIdBytes()) + "; Addr: " + ByteUtils.bytesToHex(cmd.getHeader()) + "; retry count: " + cmd.getRetryCount());
                }
                cmdQueue.offer(cmd);
            }
        }
        return false;
    }

    /**
     * Returns true if every step command of the stage has been stopped.
     */
    @Override
    public boolean isCompleted() {
        // An empty stepCmds counts as completed.
        for (BasePacket cmd : stepCmds.values()) {
            if (!cmd.isStopped()) {
                return false;
            }
        }
        return true;
    }

    public final byte[] buildLongPacket(int maxCount) {
        logger.d(logTag, "function = getLongPacketCmdRaw(" + maxCount + ")");
        List<BasePacket> listCmds = new ArrayList<>();
        List<Integer> lengths = new ArrayList<>();
        // Every batch advances the shared sequence, which pending timeouts are measured against.
        sequence++;
        boolean isNeedRsp = false;

        if (pendingCmds.size() != 0) {
            // Split cmd with timeout and without timeout.
            ConcurrentMap<byte[], BasePacket> updatedPendingCmds = new ConcurrentHashMap<>();
            for (BasePacket cmd : pendingCmds.values()) {
                // Stopped commands and commands with an all-zero header are dropped from pending
                // instead of being resent.
                if (!cmd.isStopped() && !ByteUtils.bytesToHex(cmd.getHeader()).equals("00000000")) {
                    // A command is resent once more than 3 batches have passed; one sent in batch
                    // 2 goes out again in batch 6. Resent commands are not put into
                    // updatedPendingCmds.
                    if ((cmd.getTimeout() + 3) < sequence) {
                        logger.d(logTag, "state = re-send cmd with addr: " + ByteUtils.bytesToHex(cmd.getHeader()));
                        cmd.setTimeout(sequence);
                        isNeedRsp = cmd.isOpCodeAck();
                        listCmds.add(cmd);
                        byte[] ek = cmd.encodeDefault();
                        // Wrapping adds 8 bytes per command. These lengths must equal the arrays
                        // built below, because arraycopy copies exactly this many bytes.
                        lengths.add(useEncryption ? ek.length + 8 : ek.length);
                        if (waitingRespCount > 0) {
                            waitingRespCount--;
                        }
                    } else {
                        logger.d(logTag, "state = waiting rsp with addr: " + ByteUtils.bytesToHex(cmd.getHeader()));
                        updatedPendingCmds.put(cmd.getHeader(), cmd);
                    }
                } else {
                    logger.d(logTag, "state = remove cmd with addr: " + ByteUtils.bytesToHex(cmd.getHeader()));
                    pendingCmds.remove(cmd.getHeader());
                }
            }
            pendingCmds = updatedPendingCmds;
        }

        // Update new cmd into queue and map.
        int remainingCount = maxCount - listCmds.size();
        // New commands fill the slots left after resends; a limit of 4 with one resend polls up to
        // 3.
        for (int i = 0; i < remainingCount; i++) {
            BasePacket cmd = cmdQueue.poll();
            if (cmd != null) {
                cmd.setTimeout(sequence);
                listCmds.add(cmd);
                byte[] ek = cmd.encodeDefault();
                lengths.add(useEncryption ? ek.length + 8 : ek.length);
                isNeedRsp = cmd.isOpCodeAck();
                // If an entry for this header is already pending, the earlier entry is kept.
                if (!pendingCmds.containsKey(cmd.getHeader()))
                    pendingCmds.put(cmd.getHeader(), cmd);
            } else {
                logger.d(logTag, "test");
            }
        }

        byte[] cmdRaw = null;
        if (listCmds.size() > 0) {
            logger.d(logTag, "state = cmd Count in one packet: " + listCmds.size());
            // Counts resent commands as well as new ones.
            waitingRespCount += listCmds.size();
            logger.d(logTag, "variable = mWaitingRespCount: " + waitingRespCount);
            int totalLen = 0;
            for (Integer len : lengths) {
                totalLen += len;
            }
            cmdRaw = new byte[totalLen];
            int offset = 0;
            for (int i = 0; i < listCmds.size(); i++) {
                BasePacket cmd = listCmds.get(i);
                byte[] packet = useEncryption ? wrapWithHeader(cmd).encodeDefault() : cmd.encodeDefault();
                System.arraycopy(packet, 0, cmdRaw, offset, lengths.get(i));
                offset += lengths.get(i);
                if (verbose) {
                    logger.d("", "cmd = " + logTag + ", race_id = 0x" + ByteUtils.shortToHex((short) cmd.getCommandId()) + ", flash_address = " + ByteUtils.bytesToHex(cmd.getHeader()));
                } else {
                    logger.d("", "cmd = " + logTag + ", race_id = 0x" + ByteUtils.shortToHex((short) cmd.getCommandId()));
                }
            }

            logger.d(logTag, "variable = isNeedRsp: " + isNeedRsp);
            // isNeedRsp reflects the last command added, not any command in the batch.
            if (isNeedRsp) device.resetState();
        }
        // Null when there was nothing to resend or poll.
        return cmdRaw;
    }

    /**
     * buildLongPacket counts each wrapped command as 8 bytes longer than its plain encoding.
     */
    public final BasePacket wrapWithHeader(BasePacket cmd) {
        PacketHeader header = new PacketHeader();
        header.major = 0;
        header.minor = 2;
        return new HeaderedPacket(header, cmd);
    }

    public final byte[] buildSinglePacket() {
        // Remove the stopped command.
        if (pendingCmds.size() != 0) {
            // ConcurrentHashMap allows removal while iterating over its values.
            for (BasePacket cmd : pendingCmds.values()) {
                if (cmd.isStopped()) {
                    logger.d(logTag, "state = remove cmd with addr: " + ByteUtils.bytesToHex(cmd.getHeader()));
                    pendingCmds.remove(cmd.getHeader());
                }
            }
        }

        BasePacket cmd = cmdQueue.poll();
        if (cmd == null) {
            logger.d(logTag, "state = cmd is null");
            return null;
        }

        // Pre-increment, so the first command after a reset gets sequence 1.
        cmd.setTimeout(++sequence);
        // Counted once per header, so a header that is already pending does not raise
        // waitingRespCount.
        if (!pendingCmds.containsKey(cmd.getHeader())) {
            pendingCmds.put(cmd.getHeader(), cmd);
            waitingRespCount++;
        }

        byte[] packet = useEncryption ? wrapWithHeader(cmd).encodeDefault() : cmd.encodeDefault();

        // Returns null, but the command has already left the queue and been counted as pending.
        if (cmd.isOpCodeAck() && !device.isTransferring()) {
            return null;
        }

        logger.d(logTag, "variable = mWaitingRespCount: " + waitingRespCount);

        // While fewer responses than the poll batch size are awaited,
        // start a new thread to poll more commands.
        if (waitingRespCount < getPollBatchSize()) {
            Thread poolCmdThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean locked = false;
                    try {
                        // Takes the lock at once if free; otherwise waits up to
                        // device.getProgress() milliseconds.
                        if (locked = device.getLock().tryLock() || device.getLock().tryLock(device.getProgress(), TimeUnit.MILLISECONDS)) {
                            // Checked again because the count can change before the lock is
                            // obtained.
                            if (ValriTec.this.waitingRespCount < getPollBatchSize()) {
                                pollCmdQueue();
                            }
                        }
                    } catch (Exception e) {
                        logger.e(e);
                    } finally {
                        if (locked) device.getLock().unlock();
                    }
                }
            });
            poolCmdThread.start();
        }

        if (verbose) {
            logger.d("", "cmd = " + logTag + ", race_id = 0x" + ByteUtils.shortToHex((short) cmd.getCommandId()) + ", flash_address = " + ByteUtils.bytesToHex(cmd.getHeader()));
        } else {
            logger.d("", "cmd = " + logTag + ", race_id = 0x" + ByteUtils.shortToHex((short) cmd.getCommandId()));
        }
        return packet;
    }

    /**
     * Generate extra info which can only be unique and identical for debug purpose.
     */
    public String buildDebugMessage(int raceId, byte[] payload, int raceType) {
        return "";
    }

    @Override
    public final void pollCmdQueue() {
        if (cmdQueue.size() != 0) {
            // Uses the same key that getLockerKey returns.
            device.getConnection().acquire("LorvevelFOTA");
            if (device.isEnabled()) {
                int cmdCount = device.getBufferSize() - waitingRespCount;
                // The connection is acquired before this check, and nothing is submitted while the
                // device buffer is full.
                if (cmdCount <= 0) {
                    logger.d(logTag, "state = skip; cmd_count: " + cmdCount);
                    return;
                }
            }

            device.getConnection().submit(this);
        }
    }

    @Override
    public final void prePoolCmdQueue() {
        logger.d(logTag, "function = prePoolCmdQueue()");
        if (cmdQueue.size() != 0) {
            // Clears the static pending map and sequence, which every stage shares.
            pendingCmds.clear();
            waitingRespCount = 0;
            sequence = 0;

            // Multiple submissions happen only when the device is not enabled, at least 2 commands
            // are queued and priority is Low; by default that means 4 submissions.
            if (device.isEnabled() || cmdQueue.size() < 2 || priority != CmdPriority.Low) {
                device.getConnection().submit(this);
            } else {
                logger.d(logTag, "variable = PrePollSize: " + getPollBatchSize());
                for (int i = 0; i < getPollBatchSize(); i++) {
                    device.getConnection().submit(this);
                }
            }
        }
    }

    @Override
    public final void start() {
        logger.d(logTag, "function = start()");
        // A stopped stage never restarts; nothing here clears isStopped.
        if (isStopped) {
            logger.d(logTag, "state = mIsStopped is true");
            return;
        }

        // onStart fills the queue, so totalTaskCount is measured after it.
        onStart();

        totalTaskCount = cmdQueue.size();
        logger.d(logTag, "variable = mInitQueueSize: " + totalTaskCount);
        prePoolCmdQueue();
    }

    @Override
    public final void stop() {
        logger.d(logTag, "stop()");
        if (cmdQueue != null) {
            cmdQueue.clear();
        }
        isStopped = true;
    }

    public class CmdBuffer {
        public boolean valid;
        public int length;
        public byte header[];
        public byte data[];
        public byte crc[];
        public boolean done;

        public CmdBuffer(byte[] head, byte[] hexData, int len) {
            // Above 4096, the fields keep their defaults: valid is false and the arrays are null.
            if (len > 4096) {
                return;
            }

            header = new byte[4];
            data = new byte[len];
            length = len;
            valid = true;
            done = false;

            if (head != null) {
                // head must hold at least 4 bytes.
                System.arraycopy(head, 0, header, 0, 4);
            }

            if (hexData != null) {
                // hexData must hold at least len bytes; without it, crc stays null.
                System.arraycopy(hexData, 0, data, 0, len);
                crc = CrcUtil.compute(data);
            }
        }
    }
}
