package mmi.stage;

import android.os.Handler;
import android.os.Looper;

import app.packet.BasePacket;
import app.packet.MmiStatus;

import com.lorvevel.liblogger.LorvevelLogger;

import host.HostScheduler;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import mmi.MmiListenerManager;
import mmi.MmiManager;

import scheduler.CmdPriority;

import util.ByteUtils;

/**
 * Base of MmiManager's stages, after com.lorvevel.libcommon.stage.CommonStage: a subclass puts its
 * packets in pendingQueue and, under tag, in packets, and reads the reply in onResponse.
 */
public abstract class MmiStageCommand implements Stage, HostScheduler.ScheduleEntry {
    public String tag = getClass().getSimpleName();
    public LorvevelLogger log = LorvevelLogger.getInstance();
    public MmiManager manager;
    public MmiListenerManager statusQueue;

    public int commandId;
    public byte type = 91;
    public Queue<BasePacket> pendingQueue = new ConcurrentLinkedQueue<>();
    public Map<String, BasePacket> packets = new LinkedHashMap<>();

    public volatile boolean ok = false;
    public byte result = -1;
    public boolean stopWhenFail = false;
    public int maxRetry = 2;
    public int retryCount = 0;
    private boolean stopped = false;
    private boolean waitingResp = false;

    public MmiStageCommand(MmiManager manager) {
        this.manager = manager;
        this.statusQueue = manager.listenerManager;
    }

    public abstract void buildPacket();

    public abstract void onResponse(int id, byte[] packet, byte status, int type);

    /**
     * Read of an NV key: 0x0A00 with the key's two bytes and the length 1000. Replies are then
     * matched against 0x0A00.
     */
    public final BasePacket buildCommand(byte[] nvKey) {
        commandId = 2560;
        type = 91;
        return new BasePacket((byte) 90, commandId, new byte[]{nvKey[0], nvKey[1], (byte) 0xE8, 0x03});
    }

    @Override
    public final void start() {
        if (stopped) {
            return;
        }
        buildPacket();
        prePoolCmdQueue();
    }

    @Override
    public final void stop() {
        pendingQueue.clear();
        stopped = true;
    }

    /**
     * The count goes up before the check, so with maxRetry 2 the first two calls retry and the
     * third returns false.
     */
    @Override
    public final boolean doRetry() {
        retryCount++;
        boolean isToRetry = retryCount <= maxRetry;
        if (isToRetry) {
            if (pendingQueue.isEmpty()) {
                buildPacket();
            }
            new Handler(Looper.getMainLooper()).post(this::pollCmdQueue);
        }
        return isToRetry;
    }

    @Override
    public final void pollCmdQueue() {
        if (!pendingQueue.isEmpty()) {
            manager.getConnection().submit(this);
        }
    }

    /** One send per queued packet. */
    @Override
    public final void prePoolCmdQueue() {
        for (int i = pendingQueue.size(); i > 0; i--) {
            manager.getConnection().submit(this);
        }
    }

    /**
     * Each call takes one packet; one that needs a reply starts the manager's response timer.
     */
    @Override
    public final byte[] getData() {
        BasePacket sent = pendingQueue.poll();
        if (sent == null) {
            return null;
        }
        if (sent.needsResponse()) {
            waitingResp = true;
            manager.startRspTimer5();
        }
        return sent.getBytes();
    }

    @Override
    public final byte getRespType() {
        return type;
    }

    @Override
    public final String getLockerKey() {
        return "AirohaMMI1568";
    }

    @Override
    public final CmdPriority getPriority() {
        return CmdPriority.High;
    }

    @Override
    public final boolean isExpectedResp(int commandId, int type, byte[] packet) {
        return type == this.type && commandId == this.commandId;
    }

    /**
     * The status byte is at 6, or at 8 for ids 2304 and 2305. A subclass may overwrite result in
     * onResponse; ok follows result afterwards.
     */
    @Override
    public final void handleResp(int commandId, byte[] packet, int type) {
        log.d(tag, "Rx packet: " + ByteUtils.toHexString(packet));
        if (commandId != this.commandId || type != this.type) {
            return;
        }
        result = (commandId != 2304 && commandId != 2305) ? packet[6] : packet[8];
        onResponse(commandId, packet, result, type);
        ok = result == 0;
    }

    @Override
    public final int getTotalTaskCount() {
        return packets.size();
    }

    @Override
    public final int getCompletedTaskCount() {
        int count = 0;
        for (BasePacket packet : packets.values()) {
            if (packet.getStatus() == MmiStatus.Success) {
                count++;
            }
        }
        return count;
    }

    @Override
    public final boolean isCompleted() {
        return getCompletedTaskCount() == packets.size();
    }

    @Override
    public final boolean isCmdQueueEmpty() {
        return pendingQueue.isEmpty();
    }

    /**
     * A failed reply shows in isRespStatusSuccess; these stages keep no other error state.
     */
    @Override
    public final boolean isErrorOccurred() {
        return false;
    }

    @Override
    public final boolean isRetryUpToLimit() {
        return retryCount >= maxRetry;
    }

    @Override
    public final boolean isStopped() {
        return stopped;
    }

    @Override
    public final boolean isRespStatusSuccess() {
        return ok;
    }

    @Override
    public final boolean isStopWhenFail() {
        return stopWhenFail;
    }

    @Override
    public final boolean isWaitingResp() {
        return waitingResp;
    }

    @Override
    public final String getSimpleName() {
        return tag;
    }
}
