package app.anc;

import android.os.Handler;
import android.os.Looper;

import app.packet.BasePacket;
import app.packet.HeaderedPacket;
import app.packet.MmiStatus;
import com.lorvevel.liblogger.LorvevelLogger;
import host.HostScheduler;
import lorvevel.anc.AncListenerManager;
import lorvevel.anc.AncManager;
import protocol.packet.PacketParser;
import scheduler.CmdPriority;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Base of the stages AncManager runs one at a time. A subclass fills commandQueue with the packets
 * to send and packets with the same packets under tag, and parses the reply in onResponse. The
 * manager then reads isRespStatusSuccess: the reply's status byte, unless onResponse set result
 * itself.
 */
public abstract class AncStageCommand implements CommandTask, HostScheduler.ScheduleEntry {
    public LorvevelLogger logger = LorvevelLogger.getInstance();
    public AncManager ancManager;
    public AncListenerManager listenerManager;
    public String tag = getClass().getSimpleName();

    public int commandId;
    public byte packetType = 0x5B;
    public boolean isRelay = false;
    public int relayCommandId;
    public byte innerPacketType = 0x5B;

    public Queue<BasePacket> commandQueue = new ConcurrentLinkedQueue<>();
    public Map<String, BasePacket> packets = new LinkedHashMap<>();

    public volatile boolean success = false;
    /** Status of the last reply: 0 success, anything else failure. */
    public byte result = -1;
    public int stageIndex;
    /** Whether the agent earbud gets the main (primary) coefficients and the partner the other ones. */
    public boolean isAgent = true;
    public boolean stopWhenFail = false;
    public int maxRetry = 2;
    public int retryCount = 0;
    private boolean waitingResp = false;
    private boolean stopped = false;

    public AncStageCommand(AncManager ancManager) {
        this.ancManager = ancManager;
        this.listenerManager = ancManager.listenerMgr;
    }

    /** Builds the request packets into commandQueue and packets. */
    public abstract void queuePacket();

    /** Parses a reply; for a relay stage id, packet and type are those of the inner packet. */
    public abstract void onResponse(int id, byte[] packet, byte status, int type);

    /** Wraps an inner packet for the partner earbud. */
    public final BasePacket wrapRelay(BasePacket inner) {
        return new HeaderedPacket(ancManager.getPartnerInfo(), inner);
    }

    @Override
    public final void start() {
        if (stopped) {
            return;
        }
        queuePacket();
        prePoolCmdQueue();
    }

    @Override
    public final void stop() {
        commandQueue.clear();
        stopped = true;
    }

    /** One send per queued packet. */
    @Override
    public final void prePoolCmdQueue() {
        for (int i = commandQueue.size(); i > 0; i--) {
            ancManager.getHostConnection().submit(this);
        }
    }

    @Override
    public final void pollCmdQueue() {
        if (!commandQueue.isEmpty()) {
            ancManager.getHostConnection().submit(this);
        }
    }

    /** The count goes up before the check, so with maxRetry 2 the first two calls retry. */
    @Override
    public final boolean doRetry() {
        retryCount++;
        if (retryCount > maxRetry) {
            return false;
        }
        if (commandQueue.isEmpty()) {
            queuePacket();
        }
        logger.d(tag, "start to retry");
        new Handler(Looper.getMainLooper()).post(this::pollCmdQueue);
        return true;
    }

    @Override
    public boolean isExpectedResp(int id, int type, byte[] packet) {
        if (!isRelay) {
            return id == commandId && type == packetType;
        }
        if (id != commandId || type != packetType || packet.length < 9) {
            return false;
        }
        byte[] inner = PacketParser.getPayload(packet);
        return PacketParser.getRaceType(inner) == innerPacketType && PacketParser.getRaceId(inner) == relayCommandId;
    }

    /** The status byte is at 6, or at 8 for ids 0x0900 and 0x0901. */
    @Override
    public final void handleResp(int id, byte[] packet, int type) {
        if (isRelay) {
            packet = PacketParser.getPayload(packet);
            type = PacketParser.getRaceType(packet);
            id = PacketParser.getRaceId(packet);
        }
        result = PacketParser.getFlagByte(id, packet);
        onResponse(id, packet, result, type);
        success = result == 0;
        waitingResp = false;
    }

    @Override
    public final boolean isWaitingResp() {
        return waitingResp;
    }

    @Override
    public final boolean isRespStatusSuccess() {
        return success;
    }

    @Override
    public final boolean isStopWhenFail() {
        return stopWhenFail;
    }

    /** Whether every packet of the stage was answered with success. */
    @Override
    public final boolean isFinished() {
        return isCompleted();
    }

    @Override
    public final String getSimpleName() {
        return tag;
    }

    @Override
    public final byte[] getData() {
        BasePacket packet = commandQueue.poll();
        if (packet == null) {
            return null;
        }
        if (packet.needsResponse()) {
            waitingResp = true;
            ancManager.startRspTimer();
        }
        return packet.getBytes();
    }

    @Override
    public final String getLockerKey() {
        return "LorvevelANC";
    }

    @Override
    public final CmdPriority getPriority() {
        return CmdPriority.High;
    }

    @Override
    public final byte getRespType() {
        return packetType;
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
    public final boolean isCmdQueueEmpty() {
        return commandQueue.isEmpty();
    }

    @Override
    public final boolean isCompleted() {
        return getCompletedTaskCount() == packets.size();
    }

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
}
