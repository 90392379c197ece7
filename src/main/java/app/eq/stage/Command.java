package app.eq.stage;

import android.os.Handler;
import android.os.Looper;

import app.packet.BasePacket;
import app.packet.HeaderedPacket;

import host.HostScheduler;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import lorvevel.peq.CommandCallback;
import lorvevel.peq.PeqManager;
import lorvevel.peq.model.PeqData;

import protocol.packet.PacketParser;

import scheduler.CmdPriority;

/**
 * Base of the PEQ stages, after com.lorvevel.libcommon.stage.CommonStage. A stage sends one
 * request, built by buildRequest; a relay stage sends it wrapped for the partner earbud (0x0D01)
 * and is matched on the inner id and type. handleResponse then gets the (inner) packet and its
 * status byte, and sets done, or failed, which PeqManager reads as isTimedOut and retries.
 */
public abstract class Command implements PeqStage, HostScheduler.ScheduleEntry {
    public String tag = getClass().getSimpleName();
    public PeqManager manager;
    public PeqData queue;
    public CommandCallback callback;

    public int commandId;
    public byte responseCode = 0x5B;
    public boolean relay = false;

    public volatile boolean done = false;
    public volatile boolean failed = false;
    public int maxRetry = 2;
    public int resendCount = 0;
    public final Queue<BasePacket> cmdQueue = new ConcurrentLinkedQueue<>();
    private volatile boolean waitingResp = false;
    private boolean stopped = false;

    public Command(PeqManager manager) {
        this.manager = manager;
        this.queue = manager.peqData;
        this.callback = manager.scheduler;
    }

    public abstract BasePacket buildRequest();

    /** id, packet and type are those of the inner packet for a relay stage. */
    public abstract void handleResponse(int commandId, byte[] payload, byte status, int type);

    /** An NV-key write (0x0A01): the key's two bytes, then the data. */
    public final BasePacket buildPeqRequest(byte[] data, byte[] key) {
        byte[] payload = new byte[2 + data.length];
        System.arraycopy(key, 0, payload, 0, 2);
        System.arraycopy(data, 0, payload, 2, data.length);
        return new BasePacket((byte) 0x5A, 0x0A01, payload);
    }

    /** An NV-key read (0x0A00) of up to 1000 bytes. */
    public final BasePacket buildUiDataRequest(byte[] key) {
        return new BasePacket((byte) 0x5A, 0x0A00, new byte[]{key[0], key[1], (byte) 0xE8, 0x03});
    }

    private void queueRequest() {
        BasePacket request = buildRequest();
        cmdQueue.offer(relay ? new HeaderedPacket(queue.getPartnerHeader(), request) : request);
    }

    @Override
    public void start() {
        if (stopped) {
            return;
        }
        queueRequest();
        pollCmdQueue();
    }

    @Override
    public void onResponse(int id, byte[] packet, int type) {
        if (relay) {
            if (id != 0x0D01 || type != 0x5D || packet.length < 9) {
                return;
            }
            packet = PacketParser.getPayload(packet);
            id = PacketParser.getRaceId(packet);
            type = PacketParser.getRaceType(packet);
        }
        if (id != commandId || type != responseCode) {
            return;
        }
        waitingResp = false;
        handleResponse(id, packet, PacketParser.getFlagByte(id, packet), type);
    }

    @Override
    public boolean isWaitingResp() {
        return waitingResp;
    }

    @Override
    public boolean isCompleted() {
        return done;
    }

    /** A failed answer: PeqManager then retries the stage or gives up. */
    @Override
    public boolean isTimedOut() {
        return failed;
    }

    /**
     * The count goes up before the check, so with maxRetry 2 the first two calls resend and the
     * third returns false.
     */
    @Override
    public boolean doRetry() {
        if (++resendCount > maxRetry) {
            return false;
        }
        failed = false;
        if (cmdQueue.isEmpty()) {
            queueRequest();
        }
        new Handler(Looper.getMainLooper()).post(this::pollCmdQueue);
        return true;
    }

    @Override
    public String getSimpleName() {
        return tag;
    }

    /** Takes the request; one that needs an answer starts the manager's response timer. */
    @Override
    public byte[] getData() {
        BasePacket sent = cmdQueue.poll();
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
    public CmdPriority getPriority() {
        return CmdPriority.High;
    }

    @Override
    public String getLockerKey() {
        return "LorvevelPEQ";
    }

    @Override
    public byte getRespType() {
        return responseCode;
    }

    @Override
    public int getTotalTaskCount() {
        return 1;
    }

    @Override
    public int getCompletedTaskCount() {
        return done ? 1 : 0;
    }

    @Override
    public boolean isCmdQueueEmpty() {
        return cmdQueue.isEmpty();
    }

    @Override
    public boolean isErrorOccurred() {
        return failed;
    }

    @Override
    public boolean isRespStatusSuccess() {
        return done;
    }

    @Override
    public boolean isRetryUpToLimit() {
        return resendCount >= maxRetry;
    }

    @Override
    public boolean isStopped() {
        return stopped;
    }

    @Override
    public void pollCmdQueue() {
        if (!cmdQueue.isEmpty()) {
            manager.getHostConnection().submit(this);
        }
    }

    @Override
    public void prePoolCmdQueue() {
        pollCmdQueue();
    }

    @Override
    public void stop() {
        cmdQueue.clear();
        stopped = true;
    }
}
