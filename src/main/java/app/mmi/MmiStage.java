package app.mmi;

import android.os.Handler;
import android.os.Looper;

import app.listener.MmiListenerManager;
import app.listener.MmiManager;
import app.packet.BasePacket;
import app.packet.HeaderedPacket;
import com.lorvevel.liblogger.LorvevelLogger;
import host.HostScheduler;
import protocol.packet.PacketParser;
import scheduler.CmdPriority;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Base of the settings stages that MmiManager runs one at a time. A subclass fills queue with the
 * packets to send and pending with the same packets under stageName, and parses the reply in
 * onResponse. The manager then reads isRespStatusSuccess: the reply's status byte, unless
 * onResponse set result itself.
 */
public abstract class MmiStage implements MmiStep, HostScheduler.ScheduleEntry {
    /**
     * Static codec flag "agent is the right channel", set from the agent-channel reply and read by
     * the key-map stages.
     */
    public static boolean DEFAULT_FLAG = false;

    public LorvevelLogger logger = LorvevelLogger.getInstance();
    public MmiManager manager;
    public MmiListenerManager listenerManager;
    public String stageName = getClass().getSimpleName();

    public int cmdId;
    public byte respId = 0x5B;
    /** A second accepted response type; -1 accepts none. */
    public byte altRespId = -1;
    public boolean isRelay = false;
    public int relayCmdId;
    public byte relayRespId = 0x5B;

    public Queue<BasePacket> queue = new ConcurrentLinkedQueue<>();
    public Map<String, BasePacket> pending = new LinkedHashMap<>();

    public volatile boolean done = false;
    /** Status of the last reply: 0 success, anything else failure. */
    public byte result = -1;
    /** Set while a partial reply (an ack) came and the stage waits for the rest. */
    public boolean retry = false;
    /** Marks a custom-command stage, whose stop is reported to the custom listener. */
    public boolean hasResponse = false;
    /** The queue stops when this stage fails. */
    public boolean needsReply = false;
    public int maxRetry = 2;
    public int retryCount = 0;
    public boolean waitingResp = false;
    public boolean stopped = false;

    public MmiStage(MmiManager manager) {
        this.manager = manager;
        this.listenerManager = manager.listenerMgr;
    }

    /** Builds the request packets into queue and pending. */
    public abstract void sendRequest();

    /** Parses a reply; for a relay stage id, packet and type are those of the inner packet. */
    public abstract void onResponse(int id, byte[] packet, byte status, int type);

    /** Wraps an inner packet for the partner earbud. */
    public final BasePacket toRelay(BasePacket inner) {
        return new HeaderedPacket(manager.getPeer(), inner);
    }

    /** An NV-key read of up to 1000 bytes; the stage then expects the 0x0A00 reply. */
    public final BasePacket buildPacket(byte[] nvKey) {
        cmdId = 0x0A00;
        respId = 0x5B;
        byte[] length = {(byte) 0xE8, 0x03};
        return new BasePacket((byte) 0x5A, cmdId, new byte[]{nvKey[0], nvKey[1], length[0], length[1]});
    }

    @Override
    public void start() {
        if (stopped) {
            return;
        }
        sendRequest();
        prePoolCmdQueue();
    }

    @Override
    public void stop() {
        queue.clear();
        stopped = true;
    }

    /** One send per queued packet. */
    @Override
    public void prePoolCmdQueue() {
        for (int i = queue.size(); i > 0; i--) {
            manager.getHostManager().submit(this);
        }
    }

    @Override
    public void pollCmdQueue() {
        if (!queue.isEmpty()) {
            manager.getHostManager().submit(this);
        }
    }

    @Override
    public boolean doRetry() {
        retryCount++;
        if (retryCount > maxRetry) {
            return false;
        }
        if (queue.isEmpty()) {
            sendRequest();
        }
        logger.d(stageName, "start to retry");
        new Handler(Looper.getMainLooper()).post(this::pollCmdQueue);
        return true;
    }

    @Override
    public boolean isExpectedResp(int id, int type, byte[] packet) {
        if (!isRelay) {
            return id == cmdId && (type == respId || type == altRespId);
        }
        if (id != cmdId || type != respId || packet.length < 9) {
            return false;
        }
        byte[] inner = PacketParser.getPayload(packet);
        return PacketParser.getRaceType(inner) == relayRespId && PacketParser.getRaceId(inner) == relayCmdId;
    }

    @Override
    public void handleResp(int id, byte[] packet, int type) {
        if (isRelay) {
            packet = PacketParser.getPayload(packet);
            type = PacketParser.getRaceType(packet);
            id = PacketParser.getRaceId(packet);
        }
        byte status = PacketParser.getFlagByte(id, packet);
        result = status;
        retry = false;
        onResponse(id, packet, status, type);
        done = result == 0;
        waitingResp = retry;
    }

    @Override
    public boolean isWaitingResp() {
        return waitingResp;
    }

    @Override
    public boolean isRespStatusSuccess() {
        return done;
    }

    @Override
    public boolean isTimedOut() {
        return retry;
    }

    @Override
    public boolean isStopWhenFail() {
        return needsReply;
    }

    @Override
    public boolean isFinished() {
        return hasResponse;
    }

    @Override
    public String getSimpleName() {
        return stageName;
    }

    @Override
    public byte[] getData() {
        BasePacket packet = queue.poll();
        if (packet == null) {
            return null;
        }
        if (packet.needsResponse()) {
            waitingResp = true;
            manager.startRspTimer();
        }
        return packet.getBytes();
    }

    @Override
    public String getLockerKey() {
        return "LorvevelMMI";
    }

    @Override
    public CmdPriority getPriority() {
        return CmdPriority.High;
    }

    @Override
    public byte getRespType() {
        return respId;
    }

    @Override
    public int getTotalTaskCount() {
        return pending.size();
    }

    @Override
    public int getCompletedTaskCount() {
        return done ? pending.size() : 0;
    }

    @Override
    public boolean isCmdQueueEmpty() {
        return queue.isEmpty();
    }

    @Override
    public boolean isCompleted() {
        return done;
    }

    @Override
    public boolean isErrorOccurred() {
        return false;
    }

    @Override
    public boolean isRetryUpToLimit() {
        return retryCount >= maxRetry;
    }

    @Override
    public boolean isStopped() {
        return stopped;
    }
}
