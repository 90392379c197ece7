package mmi.stage2;

import android.os.Handler;
import android.os.Looper;

import app.packet.BasePacket;
import app.packet.HeaderedPacket;
import app.packet.MmiStatus;

import host.HostScheduler;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import lorvevel.mmi.MmiListenerMgr;
import lorvevel.mmi.MmiStageManager;

import protocol.packet.PacketParser;

import scheduler.CmdPriority;

/**
 * Base of MmiStageManager's stages, after com.lorvevel.libcommon.stage.CommonStage. A subclass's start()
 * builds its packets into queue and, under name, into packets; run() is what the manager calls to
 * build and send them. A relay stage wraps its inner packet with wrapRelay and is matched on the
 * inner id and type; onResponse then gets the inner packet.
 */
public abstract class MmiStage2 implements MmiStage, HostScheduler.ScheduleEntry {
    /**
     * Codec flag for the key-map stages, set for every stage by MmiStageManager.setShareEnabled.
     */
    public static boolean DEFAULT_FLAG = false;

    public String name = getClass().getSimpleName();
    public MmiStageManager manager;
    public MmiListenerMgr listenerMgr;

    public int cmdId;
    public byte ackId = 0x5B;
    public boolean isRelay = false;
    public int innerCmdId;
    public byte innerAckId = 0x5B;

    public Queue<BasePacket> queue = new ConcurrentLinkedQueue<>();
    public Map<String, BasePacket> packets = new LinkedHashMap<>();

    public volatile boolean success = false;
    public byte resultCode = -1;
    public boolean stopWhenFail = false;
    public int maxRetry = 2;
    public int retryCount = 0;
    private boolean stopped = false;
    private boolean waitingResp = false;

    public MmiStage2(MmiStageManager manager) {
        this.manager = manager;
        this.listenerMgr = manager.listenerMgr;
    }

    /**
     * Builds the request packets into queue and packets. run() calls it; the scheduler does not.
     */
    @Override
    public abstract void start();

    public abstract void onResponse(int id, byte[] packet, byte status, int type);

    public final BasePacket wrapRelay(BasePacket inner) {
        return new HeaderedPacket(manager.getPartner(), inner);
    }

    /**
     * Read of an NV key: 0x0A00 with the key's two bytes and the length 1000. Replies are then
     * matched against 0x0A00 / 0x5B.
     */
    public final BasePacket buildPacket(byte[] nvKey) {
        cmdId = 0x0A00;
        ackId = 0x5B;
        return new BasePacket((byte) 0x5A, cmdId, new byte[]{nvKey[0], nvKey[1], (byte) 0xE8, 0x03});
    }

    @Override
    public final void run() {
        if (stopped) {
            return;
        }
        start();
        prePoolCmdQueue();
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
            if (queue.isEmpty()) {
                start();
            }
            new Handler(Looper.getMainLooper()).post(this::pollCmdQueue);
        }
        return isToRetry;
    }

    @Override
    public final void pollCmdQueue() {
        if (!queue.isEmpty()) {
            manager.getHost().submit(this);
        }
    }

    /** One send per queued packet. */
    @Override
    public final void prePoolCmdQueue() {
        for (int i = queue.size(); i > 0; i--) {
            manager.getHost().submit(this);
        }
    }

    @Override
    public final void stop() {
        queue.clear();
        stopped = true;
    }

    /**
     * Each call takes one packet; one that needs a reply starts the manager's response timer.
     */
    @Override
    public final byte[] getData() {
        BasePacket sent = queue.poll();
        if (sent == null) {
            return null;
        }
        if (sent.needsResponse()) {
            waitingResp = true;
            manager.startRspTimer();
        }
        return sent.getBytes();
    }

    @Override
    public final byte getRespType() {
        return ackId;
    }

    @Override
    public final String getLockerKey() {
        return "AirohaMMI158x";
    }

    @Override
    public final CmdPriority getPriority() {
        return CmdPriority.High;
    }

    @Override
    public final boolean isExpectedResp(int id, int type, byte[] packet) {
        if (id != cmdId || type != ackId) {
            return false;
        }
        if (!isRelay) {
            return true;
        }
        if (packet.length < 9) {
            return false;
        }
        byte[] inner = PacketParser.getPayload(packet);
        return PacketParser.getRaceType(inner) == innerAckId && PacketParser.getRaceId(inner) == innerCmdId;
    }

    /**
     * A relay reply is unwrapped first. The status byte is at 6, or at 8 for ids 0x0900 and 0x0901.
     * A subclass may overwrite resultCode in onResponse; success follows resultCode afterwards.
     */
    @Override
    public final void handleResp(int id, byte[] packet, int type) {
        if (id != cmdId || type != ackId) {
            return;
        }
        if (isRelay) {
            packet = PacketParser.getPayload(packet);
            type = PacketParser.getRaceType(packet);
            id = PacketParser.getRaceId(packet);
            if (type != innerAckId || id != innerCmdId) {
                return;
            }
        }
        resultCode = PacketParser.getFlagByte(id, packet);
        onResponse(id, packet, resultCode, type);
        success = resultCode == 0;
    }

    /**
     * The manager calls this where it drops a stage that failed: the stage sends nothing more.
     * True when every packet it built was answered with success.
     */
    @Override
    public final boolean isFinished() {
        stop();
        return isCompleted();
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
        return queue.isEmpty();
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
        return success;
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
        return name;
    }
}
