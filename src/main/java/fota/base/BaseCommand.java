package fota.base;

import app.packet.BasePacket;
import app.packet.MmiStatus;
import com.lorvevel.liblogger.LorvevelLogger;
import fota2.FotaCommand;
import fota2.FotaStatus2;
import fota2.FotaStep;
import lorvevel.fota.FotaManager;
import valritec.ValriTec;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A stage of the older command engine (lorvevel.fota.FotaManager) that builds its own packets and
 * reads its own answers: it sends one packet at a time, and is done once every packet it keeps has
 * been answered with success. Its subclasses were written with three spellings of the same fields;
 * each spelling is kept here and read through name(), id() and getRespType().
 */
public abstract class BaseCommand implements FotaTask {
    /** Erases and writes of the running update, which the progress is measured by. */
    public static int firstPhaseCount;
    public static int secondPhaseCount;
    public static int retryTimes = 3;

    /** Pages in one write packet. */
    public static void setDataLength(int pages) {
        ValriTec.batchSize = pages;
    }

    public static void setRetryTimes(int times) {
        retryTimes = times;
    }

    /** The logger under both names the commands call. */
    public static class Logger {
        public final LorvevelLogger logger = LorvevelLogger.getInstance();

        public void d(String tag, String message) {
            logger.d(tag, message);
        }

        public void debug(String tag, String message) {
            logger.d(tag, message);
        }
    }

    public Logger logger = new Logger();
    public String mCommandName, tag;
    public int mCmd, commandId;
    /** The answer type; 0x5B when none is named. */
    public int mSubCmd, subCommand, commandType;
    public FotaCommand mFotaCommand, command, step;
    public Queue<BasePacket> mCommandQueue = new ConcurrentLinkedQueue<>(), commandQueue = mCommandQueue, packetQueue = mCommandQueue;
    public Map<String, BasePacket> mCommandResponseMap = new ConcurrentHashMap<>(), packetMap = mCommandResponseMap,
            _pendingTagPacketTable = mCommandResponseMap;
    public FotaManager mFotaManager, device, fotaManager;
    public int timeoutMs;
    public FotaStatus2 status = FotaStatus2.ERROR_STATUS;
    public boolean responseFailed;
    /** Set by a successful answer; the role switch and the commit then wait for the link to drop. */
    public boolean waitingForDisconnect;
    public Deque<FotaStep> stepQueue = new ArrayDeque<>();
    public boolean stopped;
    public boolean respSuccess;
    public int waiting;
    public int totalTaskCount;
    public StageKind skipKind = StageKind.None;
    public HashMap<StageKind, LinkedList<BaseCommand>> skipStages = new HashMap<>();

    public BaseCommand(FotaManager manager) {
        mFotaManager = device = fotaManager = manager;
    }

    // Each command fills its packets in one of these.
    public void enqueue() {}

    public void sendRequest() {}

    public void enqueueRequest() {}

    public abstract void onResponse(int raceId, byte[] packet, byte status, int raceType);

    public final String name() {
        return mCommandName != null ? mCommandName : tag;
    }

    public final int id() {
        return mCmd | commandId;
    }

    public final void addStageForSkip(StageKind kind, BaseCommand stage) {
        skipStages.computeIfAbsent(kind, k -> new LinkedList<>()).add(stage);
    }

    /** Status 0 marks the command's packet answered; any other fails the command. */
    public final void handleStatus(byte status) {
        if (status == 0) {
            packetMap.get(name()).setStatus(MmiStatus.Success);
        } else {
            responseFailed = true;
        }
    }

    @Override
    public boolean isWaitingResp() {
        return waiting > 0;
    }

    @Override
    public FotaCommand getStageType() {
        return mFotaCommand != null ? mFotaCommand : command != null ? command : step != null ? step : FotaCommand.Unknown;
    }

    @Override
    public boolean isExpectedResp(int raceId, int raceType, byte[] packet) {
        return raceId == id() && raceType == getRespType();
    }

    @Override
    public boolean isStopped() {
        return stopped;
    }

    @Override
    public void handleResp(int raceId, byte[] packet, int raceType) {
        if (waiting > 0) {
            waiting--;
        }
        respSuccess = packet[6] == 0;
        onResponse(raceId, packet, packet[6], raceType);
        waitingForDisconnect = respSuccess;
    }

    @Override
    public boolean isRespStatusSuccess() {
        return respSuccess;
    }

    @Override
    public boolean isErrorOccurred() {
        return responseFailed;
    }

    @Override
    public void stop() {
        stopped = true;
        packetQueue.clear();
    }

    @Override
    public FotaStatus2 getErrorCode() {
        return status;
    }

    @Override
    public String getErrorDetail() {
        return name() + ": " + getErrorCode();
    }

    @Override
    public int getCompletedTaskCount() {
        int n = 0;
        for (BasePacket packet : packetMap.values()) {
            if (packet.getStatus() == MmiStatus.Success) n++;
        }
        return n;
    }

    @Override
    public int getTotalTaskCount() {
        return totalTaskCount;
    }

    @Override
    public boolean isCompleted() {
        for (BasePacket packet : packetMap.values()) {
            if (packet.getStatus() != MmiStatus.Success) return false;
        }
        return true;
    }

    @Override
    public StageKind getSkipType() {
        return skipKind;
    }

    @Override
    public StageKind getOriginalSkipType() {
        return getSkipType();
    }

    @Override
    public LinkedList<BaseCommand> getStagesForSkip(StageKind kind) {
        return skipStages.get(kind);
    }

    @Override
    public void start() {
        if (stopped) {
            return;
        }
        enqueue();
        sendRequest();
        enqueueRequest();
        totalTaskCount = packetQueue.size();
        prePoolCmdQueue();
    }

    /** Queues again what is unanswered; true once a packet has been sent retryTimes times more. */
    @Override
    public boolean isRetryUpToLimit() {
        packetQueue.clear();
        for (BasePacket packet : packetMap.values()) {
            if (packet.getStatus() != MmiStatus.Success) {
                if (packet.getRetryCount() >= retryTimes) {
                    return true;
                }
                packet.incrementRetryCount();
                packetQueue.offer(packet);
            }
        }
        return false;
    }

    @Override
    public void prePoolCmdQueue() {
        waiting = 0;
        pollCmdQueue();
    }

    @Override
    public boolean isCmdQueueEmpty() {
        return packetQueue.isEmpty();
    }

    @Override
    public int getPendingRespCount() {
        return waiting;
    }

    @Override
    public byte getRespType() {
        int type = mSubCmd | subCommand | commandType;
        return (byte) (type != 0 ? type : 0x5B);
    }

    /** Sends the next packet and arms the engine's answer timer. */
    @Override
    public void pollCmdQueue() {
        BasePacket packet = packetQueue.poll();
        if (packet == null) {
            return;
        }
        packet.setStatus(packet.getStatus() == MmiStatus.NotSend ? MmiStatus.Sent : packet.getStatus());
        if (packet.isOpCodeAck()) {
            waiting++;
        }
        mFotaManager.sendPacket(packet);
        mFotaManager.startDefaultRspTimer();
    }
}
