/*
 * Runs one command exchange with a device: start() has the subclass's genRacePackets fill
 * mCmdPacketQueue (pending packets) and mCmdPacketMap (every packet by key), then submits the
 * stage to the host through poolStage. Each getData call removes one packet and, if that packet
 * needs a reply, marks the stage as waiting and starts the manager's response timer. handleResp
 * accepts only replies whose id and type match mRaceId and mRaceRespType, reads the status byte
 * and calls the subclass hook parsePayloadAndCheckCompeted. isCompleted, isRetryUpToLimit and
 * doRetry use the packet statuses in the map to decide whether to finish, re-queue or regenerate
 * packets.
 */
package com.lorvevel.libcommon.stage;

import android.os.Handler;
import android.os.Looper;

import host.HostScheduler;

import scheduler.CmdPriority;

import util.ByteUtils;

import com.lorvevel.libcommon.LorvevelCommonListenerMgr;
import com.lorvevel.libcommon.LorvevelCommonMgr;
import com.lorvevel.liblogger.LorvevelLogger;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import protocol.packet.PacketParser;

import app.packet.BasePacket;
import app.packet.MmiStatus;

public class CommonStage implements ILorvevelCommonStage, HostScheduler.ScheduleEntry {
    /**
     * Replaced in the constructor by the runtime class name; subclasses overwrite it again and use
     * it as their key in mCmdPacketMap.
     */
    public String TAG = "LorvevelCommonStage";
    public LorvevelLogger gLogger = LorvevelLogger.getInstance();
    public LorvevelCommonMgr mCommonMgr = null;
    /**
     * Cleared at the start of each matching handleResp and set from the final mStatusCode once the
     * subclass hook has run; subclasses may also set it inside the hook.
     */
    public volatile boolean mIsRespSuccess = false;
    public LorvevelCommonListenerMgr gLorvevelCommonListenerMgr;

    public static int getDelayPollTime() {   return DELAY_POLL_TIME;}
    public static int getPrePollSize() {return PRE_POLL_SIZE;}

    public static void setDelayPollTime(int delayPollTime) {DELAY_POLL_TIME = delayPollTime;}
    public static void setPrePollSize(int prePollSize) {PRE_POLL_SIZE = prePollSize;}
    /**
     * Static, so every stage shares it: prePoolCmdQueue calls poolStage this many times when two
     * or more packets are queued.
     */
    private static int PRE_POLL_SIZE = 4;
    /**
     * Milliseconds that pollCmdQueue sleeps before submitting the stage; 0 or less skips the
     * sleep.
     */
    private static int DELAY_POLL_TIME = 0;

    private boolean mIsStopped = false;

    public boolean mIsErrorOccurred = false;

    public boolean mFlagStopWhenFail = false;

    /**
     * With 2, doRetry returns true on its first two calls (count 1, 2) and false on the third (3 >
     * 2).
     */
    public int mMaxRetry = 2;

    public int mRetryCount = 0;

    /**
     * Stays -1 until a matching reply sets it; 0 means success.
     */
    public byte mStatusCode = (byte) -1;

    public int mRaceId = 0;
    /**
     * Insertion-ordered record of every generated packet; unlike the queue, polling does not
     * remove entries, so isCompleted and isRetryUpToLimit judge the whole stage from it.
     */
    public Map<String, BasePacket> mCmdPacketMap;


    // task info
    public byte mRaceRespType = 91;
    public Queue<BasePacket> mCmdPacketQueue;

    public String mStrErrorReason = "Unknown";

    // Task size.
    private int mInitQueueSize = 0;
    private int mCompletedTaskCount = 0;

    public CmdPriority mTxSchedulePriority = CmdPriority.High;
    private boolean mIsWaitingResp = false;

    /**
     * In relay mode the reply payload wraps an inner packet whose type and id must equal
     * mRelayRaceRespType and mRelayRaceId.
     */
    public boolean mIsRelay = false;
    public int mRelayRaceId = 3329;
    public byte mRelayRaceRespType = 93;

    public CommonStage(LorvevelCommonMgr commonManager) {
        this.gLorvevelCommonListenerMgr = commonManager.gLorvevelCommonListenerMgr;
        this.mCommonMgr = commonManager;
        this.mCmdPacketQueue = new ConcurrentLinkedQueue<>();
        this.mCmdPacketMap = new LinkedHashMap<>();
        this.mRaceRespType = 91;
        TAG = this.getClass().getSimpleName();
    }

    /**
     * @return true: do retry, false: cannt do retry
     */
    @Override
    public final boolean doRetry() {

        // retry mechanism
        mRetryCount++;
        // Counts attempts across calls; nothing in this class resets mRetryCount.
        boolean isToRetry = mRetryCount <= mMaxRetry;

        if(isToRetry) {
            // Regenerates only when the queue is empty, so packets re-queued by isRetryUpToLimit
            // are not added twice.
            if(isCmdQueueEmpty()) {
                genRacePackets();
            }
            gLogger.d(TAG, "start to retry");

            // Runs pollCmdQueue later on the main looper thread, after doRetry has returned its
            // result.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    pollCmdQueue();
                }
            });

        }
        return isToRetry;
    }

//  generate Race Packet
    public void genRacePackets() {
    }

//  Place Cmd Packet
    public void placeCmd(BasePacket cmd) {}
    public void placeCmd(BasePacket cmd, String key) {}

//  Parse Resp Packet
    public void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte statusCode, int respType) {
    }

    /**
     * Payload is the two given key bytes followed by the two bytes of ByteUtils.toBytes((short)
     * 1000); also sets mRaceId to 2560 and mRaceRespType to 91 so the reply is matched.
     */
    public final BasePacket genReadNvKeyPacket(byte[] nvKey) {
        mRaceId = 2560;

        BasePacket rkp = new BasePacket((byte) 0x0, (byte) 90, mRaceId);

        byte [] length = ByteUtils.toBytes((short) 1000);

        byte payload[] = new byte[] {nvKey[0], nvKey[1], length[0], length[1]};

        rkp.setPayload(payload);
        mRaceRespType = 91;

        return rkp;
    }

    /**
     * Same layout as genReadNvKeyPacket, but uses race id 2572.
     */
    public final BasePacket genReadNvKeyPacketWithReturnNvID(byte[] nvKey) {
        mRaceId = 2572;

        BasePacket rkp = new BasePacket((byte) 0x0, (byte) 90, mRaceId);

        byte [] length = ByteUtils.toBytes((short) 1000);

        byte payload[] = new byte[] {nvKey[0], nvKey[1], length[0], length[1]};

        rkp.setPayload(payload);
        mRaceRespType = 91;

        return rkp;
    }

    @Override
    final public int getCompletedTaskCount() {
        return mCompletedTaskCount;
    }

    /**
     * Hands out one packet per call in FIFO order and returns null once the queue is empty.
     */
    @Override
    final public byte[] getData() {
        gLogger.d(TAG, "getData()");
        BasePacket sent = mCmdPacketQueue.poll();
        if(sent != null) {
            if (sent.needsResponse()) {
                mIsWaitingResp = true;
                mCommonMgr.startRspTimer();
            }
            return sent.getBytes();
        }
        else {
            gLogger.d(TAG, "getData(): cmd is null");
            return null;
        }
    }

    @Override
    public final String getErrorReason() {
        return mStrErrorReason;
    }

    @Override
    public final String getLockerKey() {
        // Final, so every stage returns the same key.
        return "LorvevelCommon";
    }

    @Override
    public final CmdPriority getPriority() {
        return mTxSchedulePriority;
    }

    @Override
    public final byte getRespType() {
        return mRaceRespType;
    }

    @Override
    public final String getSimpleName() {

        return TAG;
    }

    @Override
    final public byte getStatus() {
        return mStatusCode;
    }

    /**
     * Num. of commands to send.
     */
    @Override
    final public int getTotalTaskCount() {
        return mInitQueueSize;
    }

    @Override
    public final void handleResp(int raceID, byte payload[], int resp_type) {
        gLogger.d(TAG, "Rx packet: " + ByteUtils.toHexString(payload));

        // Replies with another id or type are dropped without changing any state.
        if (raceID == mRaceId && resp_type == mRaceRespType) {
            mIsRespSuccess = false;

            byte statusCode;
            // Unwraps the inner packet and checks it against the relay id and type; the status
            // comes from PacketParser.getFlagByte rather than from a fixed offset.
            if(mIsRelay) {
                payload = PacketParser.getPayload(payload);
                resp_type = PacketParser.getRaceType(payload);
                raceID = PacketParser.getRaceId(payload);
                if(resp_type != mRelayRaceRespType
                        || raceID != mRelayRaceId) {
                    return;
                }

                statusCode = PacketParser.getFlagByte(raceID, payload);
            }
            else {
                // The status byte sits at offset 6, except for ids 2304 and 2305, where it is at
                // offset 8.
                statusCode = (raceID != 2304 && raceID != 2305)
                        ? payload[6]
                        : payload[8];
            }

            mStatusCode=statusCode;
            mIsWaitingResp = false;
            parsePayloadAndCheckCompeted(raceID, payload, mStatusCode, resp_type);

            // Counts every successful reply, so a duplicate reply also increases the completed
            // count.
            if (mStatusCode == (byte) 0x00)  { //  AIR_RACE_END_SUCCESS
                mIsRespSuccess=true;
                mCompletedTaskCount++;
            }
            else {
                mIsRespSuccess=false;
            }

            gLogger.d(TAG, "mStatusCode ="+mStatusCode);
            gLogger.d(TAG, "mIsRespSuccess ="+mIsRespSuccess);
        }
    }

    @Override
    final public boolean isCmdQueueEmpty() {
        return mCmdPacketQueue.isEmpty();
    }

    /**
     * With an empty map there is nothing to check, so this returns true.
     */
    @Override
    final public boolean isCompleted() {

        for(BasePacket cmd : mCmdPacketMap.values()) {
            if(cmd.getStatus() != MmiStatus.Success) {
                return false;
            }
        }

        return true;
    }

    @Override
    final public boolean isErrorOccurred() {
        return mIsErrorOccurred;
    }

    @Override
    final public boolean isExpectedResp(int raceID, int resp_type,byte[] payloadByte) {
        try {

            if(mIsRelay) {
                if (payloadByte.length < 9) {
                    return false;
                }

                // parse cmd
                byte[] payload = PacketParser.getPayload(payloadByte);
                int respId = PacketParser.getRaceType(payload);
                int cmdId = PacketParser.getRaceId(payload);

                return respId == mRelayRaceRespType
                        && cmdId == mRelayRaceId;
            }
            else {
                return (resp_type == mRaceRespType && raceID == mRaceId);
            }
        }
        catch(Exception ex) {
            gLogger.e(TAG, ex.getMessage());
            return false;
        }
    }

    @Override
    final public boolean isRespStatusSuccess() {
        return mIsRespSuccess;
    }

    /**
     * Rebuilds the queue from the map: it stops at the first packet that has reached its retry
     * limit and returns true; otherwise it re-queues each NotSend packet with its retry count
     * raised. For example, A Success and B NotSend give queue [B] and false.
     */
    @Override
    public final boolean isRetryUpToLimit() {

        boolean isUpToLimit = false;
        {
            Collection<BasePacket> cmdList = mCmdPacketMap.values();
            mCmdPacketQueue.clear();

            for (BasePacket cmd : cmdList) {
                if (cmd.isRetryLimitReached()) {
                    isUpToLimit = true;
                    gLogger.d(TAG, "retry reach upper limit: " + cmd.describe());
                    break;
                } else {
                    // add to queue
                    if (cmd.getStatus() == MmiStatus.NotSend) {
                        cmd.incrementRetry();
                        mCmdPacketQueue.offer(cmd);
                    }
                }
            }
        }


        return isUpToLimit;
    }

    @Override
    public final boolean isStopWhenFail() {
        return mFlagStopWhenFail;
    }

    @Override
    public final boolean isStopped() {
        return mIsStopped;
    }

    @Override
    public final boolean isWaitingResp() {
        return mIsWaitingResp;
    }

    @Override
    final public void pollCmdQueue() {
        gLogger.d(TAG, " pollCmdQueue"+" mCmdPacketQueue.size() = "+mCmdPacketQueue.size());
        // An empty queue skips both the sleep and the submission.
        if (mCmdPacketQueue.size() == 0) return;
        if(getDelayPollTime()> 0) {
            try {
                Thread.sleep(getDelayPollTime());
            } catch (Exception ex) {
                gLogger.e(ex);
            }
        }
        poolCmdToSend();
    }

    private void poolCmdToSend() {
        mCommonMgr.getHost().poolStage(this);
    }

    /**
     * A single packet leads to one submission; two or more lead to PRE_POLL_SIZE submissions
     * whatever the count, so 3 packets with size 4 give four poolStage calls.
     */
    @Override
    final public void prePoolCmdQueue() {

        int mCmdPacketQueuesize = mCmdPacketQueue.size();
        if  (mCmdPacketQueuesize == 0) return;
        if (mCmdPacketQueuesize < 2){
            poolCmdToSend();
        }else {
            gLogger.d(TAG, " PrePollSize = "+getPrePollSize());
            for(int i=0;i<getPrePollSize();i++){
                poolCmdToSend();
            }
        }
    }

    @Override
    final public void start() {

        // mIsStopped is private and only stop() sets it, to true, so a stopped stage never
        // generates packets again.
        if(mIsStopped) {
            gLogger.d(TAG, "mIsStopped = true");
            return;
        }
        genRacePackets();

        mInitQueueSize = mCmdPacketQueue.size();
        gLogger.d(TAG, "mInitQueueSize: " + mInitQueueSize);

        prePoolCmdQueue();
    }

    @Override
    final public void stop() {

        if(mCmdPacketQueue != null) {
            mCmdPacketQueue.clear();
        }

        mIsStopped = true;
    }
}
