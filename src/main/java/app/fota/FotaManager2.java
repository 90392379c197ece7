/*
 * Runs a firmware update, and the queries and commits around it, as a queue of ValriTec2 stage
 * objects. A start method fills stagesQueue and startPollStageQueue starts its head. Each matching
 * reply reaching one of the three packet listeners (current host, agent, partner) goes to
 * currentStage, which is replaced by the next queued stage once it completes; a completed stage
 * can name stages to skip, and regenStageQueue drops them. Timers cover response timeouts and
 * retries, pings under a wake lock, delayed cancel commands and agent reconnect checks, while
 * LongPacketTimer paces sends in long-packet mode. Three locks guard this shared state, and
 * results go to FotaListener, FotaEvents and StateListener lists.
 */
package app.fota;

import util.Streams;
import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;

import com.lorvevel.liblogger.LorvevelLogger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import app.role.Role;
import lorvevel.LorvevelLinker;
import util.ByteUtils;
import host.Connection;
import host.HostPacketListener;
import host.HostScheduler;
import host.HostStateListener;
import fota.state.StateListener;
import fota.stage.CheckAgentChannelStage;
import fota.stage.GetVersionStage;
import fota.stage.TwsCommitStage;
import fota.stage.TwsCompareStage;
import fota.stage.TwsGetBatteryStage;
import fota.stage.TwsGetEraseStatusExtStage;
import fota.stage.TwsPingStage;
import fota.stage.TwsQueryPartitionStage;
import fota.stage.TwsQueryStateStage;
import fota.stage.TwsStartTransactionStage;
import fota.stage.TwsWriteFlashStage;
import fota.stage.TwsWriteStateStage;
import fota.stage.EraseFlashStage;
import app.fota.stage.CheckIntegrityStage;
import app.fota.stage.CommitStage;
import app.fota.stage.ComparePartitionStage;
import app.fota.stage.EraseStage;
import app.fota.stage.EraseStatusStage;
import app.fota.stage.InquiryValriTec;
import app.fota.stage.QueryStateStage;
import app.fota.stage.StartTransactionStage;
import app.fota.stage.WriteStage;
import app.fota.stage.WriteStateStage;
import app.packet.BasePacket;
import valritec.FotaCancelStage;
import valritec.FotaIntervalStage;
import valritec.ValriTec;
import valritec.ValriTec2;
import valritec.FotaStartStage;
import event.AncEventType;
import link.BleLink;
import link.Transport;
import runmode.RunMode;
import settings.DisplaySettings;
import fota2.FotaStep;
import fota2.FotaRecoveryStep;
import fota.event.FotaEvent;

public class FotaManager2 implements FotaDevice {
    /**
     * Timer task that startPingTimer runs every 9000 ms. A partner-device manager sends the fixed
     * packet of sendPingReqForLEAFlow on agentHost; any other manager queues a TwsPingStage on
     * currentHost through sendPingReq.
     */
    public class PingTask extends TimerTask {

        @Override
        public final void run() {
            if (FotaManager2.this.isPartnerDevice) {
                FotaManager2.sendPingForLeaFlow(FotaManager2.this);
            } else {
                FotaManager2.sendPing(FotaManager2.this);
            }
        }
    }

    /**
     * Slice of the 0–100 overall bar that one stage owns. notifyProgress reports baseProgress plus
     * the stage's done fraction times progressWeight, and a baseProgress below 0 tells it to
     * report nothing for that stage.
     */
    public class Progress {
        public int baseProgress;
        public int progressWeight;

        public Progress(int base, int weight) {
            this.baseProgress = base;
            this.progressWeight = weight;
        }
    }

    /**
     * Besides tagging log lines, logTag is the key under which every listener here is added to a
     * Connection, so destroy can remove exactly these listeners with
     * removeConnectionListener(logTag) and removePacketListener(logTag).
     */
    public static String logTag = "LorvevelLeaFotaMgr";
    /**
     * Static, so every manager shares it. init, queryAfterConnected, startCommit and CancelTask
     * set it back to AGENT, setOption overrides it, and notifyProgress passes it to listeners
     * unless isPartnerDevice forces PARTNER.
     */
    public static Role deviceRole = Role.AGENT;
    /**
     * Static chunk size in bytes, handed to ValriTec.setMaxBufferSize when an update starts;
     * 524288 equals the 512 * 1024 that init would produce for a chunkSizeKb of 512.
     */
    public static int chunkSize = 524288;
    /**
     * Written by setTimeout and read back only by getTotalSize.
     */
    public int mode;
    /**
     * Stored by setPhase and returned by getPhase; the stage skipping in the packet listeners
     * reads currentStage.getSkipType() rather than this field.
     */
    public ValriTec2.StageType skipType;
    /**
     * Written by setRetryCount and read back by getCount.
     */
    public int deviceState;
    /**
     * Created in initWithPlatform during construction; receives the text and status callbacks:
     * info, error, status text, detailed and short status, status code, version and enabled
     * changes.
     */
    public LinkedList<FotaEvents> appListeners;
    /**
     * Armed by actionAfterStage when a stage has no command left to send; stopRespTimer cancels it
     * together with respTimer, and both fire a RetryTask.
     */
    public Timer retryTimer;
    /**
     * Armed by startRespTimer with the current stage's own timeout.
     */
    public Timer respTimer;
    /**
     * Holds the 2000 ms CancelTask scheduled by cancelFota or by the agent packet listener.
     * CancelTask nulls it when it runs, and handlers that see a stage stop cancel it first so only
     * one delayed cancel is pending.
     */
    public Timer cancelTimer;
    /**
     * At most one pacing thread exists at a time: resetState calls advance to stop the old one
     * before starting a fresh LongPacketTimer.
     */
    public LongPacketTimer longPacketTimer;
    /**
     * Created by initLists and cleared by destroy; nothing in this class adds to it.
     */
    public LinkedList<FotaEvents> statusListeners;
    /**
     * Fed by notifyStateChanged; addStateListener keeps it free of duplicates, and null entries
     * are skipped when notifying.
     */
    public LinkedList<StateListener> stateListeners;
    /**
     * Compared with the new value in setActive to detect that the agent side flipped during a role
     * switch; no method in this class assigns it.
     */
    public boolean agentIsRightBeforeRoleSwitch;
    /**
     * Hex text of the last bytes passed to appendData (agent) and writeBuffer (partner), as also
     * sent to the app listeners.
     */
    public String agentStateHex;
    public String partnerStateHex;
    /**
     * Connection most sends go through; initHost points it at the agent session, and initHosts and
     * switchHost repoint it at agentHost or partnerHost.
     */
    public Connection currentHost;
    /**
     * Address passed to initHost; localAddress and partnerAddress are filled by initHosts from the
     * device and the platform's getLeAudioAddresses list.
     */
    public String agentAddress;
    public String localAddress;
    public String partnerAddress;
    /**
     * Sessions for the two devices, set by initHosts and connectLeaPartnerDevice; the agent and
     * partner listeners are registered on these rather than on currentHost.
     */
    public Connection agentHost;
    public Connection partnerHost;
    /**
     * Number of stages queued when a run starts. completedCount counts stages finished plus stages
     * skipped, and renewStageQueue and startPollStageQueue reset it to 0.
     */
    public int stageCount;
    public int completedCount;
    /**
     * Image source for startDualFotaFromFile and startSingleFota; filePath wins when both are set,
     * and handling a commit's query reply clears both.
     */
    public byte[] fileBytes;
    public String filePath;
    /**
     * The ping timer, its task and the wake lock are created together in startPingTimer and
     * released together in stopPingTimer.
     */
    public Timer pingTimer;
    public TimerTask pingTask;
    public PowerManager.WakeLock wakeLock;
    /**
     * Pending stages in run order, a ConcurrentLinkedQueue from renewStageQueue; regenStageQueue
     * can swap it for a filtered copy in the middle of a run.
     */
    public Queue<ValriTec2> stagesQueue;
    /**
     * Stage whose replies are handled and whose timeout drives the timers; set by polling
     * stagesQueue and nulled when a host drops or a role switch restarts the query.
     */
    public ValriTec2 currentStage;
    /**
     * One-shot timer for the AgentReconnectTask that startReconnectCheck schedules.
     */
    public Timer reconnectTimer;
    /**
     * Image streams the stages read through getInputStream (agent) and getResponseStream
     * (partner); the dual start methods open both, the single ones only agentStream, and destroy
     * closes both.
     */
    public InputStream agentStream;
    public TimerTask reconnectTask;
    public InputStream partnerStream;
    public LorvevelLogger logger;
    /**
     * Wrapped by Collections.synchronizedList; addCallback skips a listener already present, and
     * every notify method skips null entries.
     */
    public List<FotaListener> callbacks = Collections.synchronizedList(new ArrayList<>());
    /**
     * Counted down by the three disconnect callbacks and by a successful RHO-done reply, which
     * ends a waitForDisconnect call early.
     */
    public CountDownLatch disconnectLatch = new CountDownLatch(1);
    /**
     * 65535 (0xFFFF) until a query reply fills them: historyState from setPayload, the agent and
     * partner states from setPayloadAndMac.
     */
    public int historyState;
    public int agentFotaState;
    public int partnerFotaState;
    /**
     * When true the dual paths run: queryAfterConnected queries both devices, startCommit runs
     * startTwsCommit, sendCancelCmd sends role byte 3 and sendPingReq builds its ping stage with
     * argument 1.
     */
    public boolean isSingleRole;
    /**
     * Per-mode settings: init fills width, columns, theme and height, and the start methods copy
     * rows and columns into ValriTec statics.
     */
    public DisplaySettings singleConfig;
    public DisplaySettings dualConfig;
    /**
     * Set by setPaused; when false, handleQueriedStates posts no query event for a reply outside a
     * commit.
     */
    public boolean flashAllowed;
    /**
     * Written by setIndex and read by getIndex.
     */
    public int txInterval;
    /**
     * Written by setProgress and read by getPartnerStartAddress.
     */
    public int retryLimit;
    /**
     * Written by setCommand and read by getStatusByte.
     */
    public byte agentRaceFlag;
    public byte partnerRaceFlag;
    /**
     * Written by setAck.
     */
    public byte actingFlag;
    public boolean unusedFlag;
    /**
     * Delay in ms before a RetryTask fires when the current stage has no command left to send, as
     * scheduled in actionAfterStage.
     */
    public int retryDelayMs;
    /**
     * Wait in ms that LongPacketTimer counts off in 2 ms ticks before it tries to send; the same
     * value decides whether a retry or a response timer follows.
     */
    public int longPacketDelayMs;
    /**
     * Set by setVerified and read by isEnabled; when true, sends are paced by outstanding-reply
     * counts and LongPacketTimer instead of by reply type.
     */
    public boolean longPacketMode;
    /**
     * Cap on outstanding replies in long-packet mode: LongPacketTimer sends only while roleMode
     * minus the stage's waiting-response count is above 0; getBufferSize reports it.
     */
    public int roleMode;
    public int maxNoRespCount;
    public boolean isLegacyMode;
    /**
     * When true, CancelTask and the stage-stop handlers send no cancel command; init clears it and
     * no method here sets it.
     */
    public boolean isStopping;
    /**
     * The two flows whose host drop leads to a reconnect instead of a failure; sendCancelCmd,
     * device cancels and the cancelling guard in the packet listeners clear both.
     */
    public boolean isDoingRoleSwitch;
    public boolean isDoingCommit;
    /**
     * Set when the device sends its own cancel; while true every packet listener ignores packets,
     * until init or one of the query, start, commit or cancel methods clears it.
     */
    public boolean isCancelling;
    /**
     * Set by startCommit and cleared by init and by handling a query reply; during a commit, only
     * a drop after it is set leads to a reconnect.
     */
    public boolean isCommitStarted;
    /**
     * Volatile so timer, handler and connection threads see each other's writes. Set when a stage
     * queue or the ping timer starts, and also by handleTwsQueriedStates when the agent update
     * continues; cleared when a run ends, fails, drops or a query reply is handled.
     */
    public volatile boolean isFotaRunning;
    /**
     * Set by startDualFotaFromFile; when only the agent reports 0x0311, handleTwsQueriedStates
     * emits AgentFota and marks the run active instead of emitting AgentQuery.
     */
    public boolean isAgentFotaStarted;
    /**
     * Reset to UNKNOWN once a commit's query reply is handled.
     */
    public FotaStep actingAction;
    public FotaRecoveryStep actingSingleAction;
    public byte protocolVersion;
    public boolean agentIsRight;
    /**
     * Commit attempt count: startCommit sets it to 0 and each startTwsCommit or startSingleCommit
     * adds 1. RetryTask reads it for both commits and role switches and gives up once it exceeds
     * 3.
     */
    public int commitCounter;
    /**
     * A negative value leaves the battery stages out of queries and commits; getChecksum returns
     * it.
     */
    public int batteryThreshold;
    public final int reconnectTimeoutMs;
    public final int queryTimeoutMs;
    /**
     * stateLock guards stage handling and the ping and reconnect timers, queryLock guards query
     * setup, host switching and the response timers, and timerLock guards the LongPacketTimer.
     * Most paths try an immediate tryLock and then a timed one, and do nothing if both fail;
     * finally blocks unlock only when this thread holds the lock.
     */
    public ReentrantLock stateLock;
    public ReentrantLock queryLock;
    public ReentrantLock timerLock;
    /**
     * Set by init for background mode with adaptive requested; isReady returns it.
     */
    public boolean isAdaptiveMode;
    /**
     * Copied into both configs' columns in background mode, and from there into ValriTec.batchSize
     * when an update starts.
     */
    public int initBatteryLevel;
    /**
     * Bumped on each host initialization and reset by startTwsCommit; only logged here.
     */
    public int agentReconnectCount;
    /**
     * No method here sets it. When true, progress is reported for PARTNER, pings use the fixed
     * packet on agentHost, the erase-program run starts encrypted with only InquiryValriTec, and a
     * finished single query reports PartnerFota.
     */
    public boolean isPartnerDevice;
    /**
     * Listeners are kept in fields so they can be registered on currentHost (initHost), agentHost
     * (initHosts) and partnerHost (connectLeaPartnerDevice).
     */
    public HostPacketListener hostPacketListener;
    public HostStateListener hostConnectionListener;
    public HostStateListener agentConnectionListener;
    public HostStateListener partnerConnectionListener;
    public HostPacketListener agentPacketListener;
    public HostPacketListener partnerPacketListener;
    public Context appContext;
    public LorvevelLinker platform;
    public Transport deviceInfo;

    /**
     * All six listeners are built before initHost runs, because initHost registers
     * hostConnectionListener and hostPacketListener on the session it finds.
     */
    public FotaManager2(LorvevelLinker platform, Transport device) {
        this.logger = LorvevelLogger.getInstance();
        // 65535 marks that no state has been received yet for all three query states.
        this.historyState = 65535;
        this.agentFotaState = 65535;
        this.partnerFotaState = 65535;
        this.isSingleRole = false;
        this.singleConfig = new DisplaySettings();
        this.dualConfig = new DisplaySettings();
        this.flashAllowed = true;
        // 255 until setIndex or setProgress overwrite them.
        this.txInterval = 255;
        this.retryLimit = 255;
        this.agentRaceFlag = -1;
        this.partnerRaceFlag = -1;
        this.actingFlag = 0;
        this.unusedFlag = false;
        // Defaults for the retry delay and the long-packet wait, in ms.
        this.retryDelayMs = 9000;
        this.longPacketDelayMs = 3500;
        this.longPacketMode = false;
        // In long-packet mode only one reply may be outstanding before the next send.
        this.roleMode = 1;
        this.maxNoRespCount = 10;
        this.isLegacyMode = false;
        this.isStopping = false;
        this.isDoingRoleSwitch = false;
        this.isDoingCommit = false;
        this.isCancelling = false;
        this.isCommitStarted = false;
        this.isFotaRunning = false;
        this.isAgentFotaStarted = false;
        this.actingAction = FotaStep.UNKNOWN;
        this.actingSingleAction = FotaRecoveryStep.UNKNOWN;
        this.protocolVersion = 1;
        this.agentIsRight = false;
        this.commitCounter = 0;
        this.batteryThreshold = 50;
        this.reconnectTimeoutMs = 5000;
        this.queryTimeoutMs = 3000;
        this.stateLock = new ReentrantLock();
        this.queryLock = new ReentrantLock();
        this.timerLock = new ReentrantLock();
        this.isAdaptiveMode = false;
        this.initBatteryLevel = 1;
        this.agentReconnectCount = 0;
        this.isPartnerDevice = false;
        // Packet path for currentHost. It returns false for packets it leaves alone (while
        // cancelling, unflagged while encryption is on, no stage, not the stage's id and type) and
        // true once it has acted on or dropped one.
        this.hostPacketListener = new HostPacketListener() {
            @Override
            public boolean onHostPacketReceived(final byte[] packet) {
                try {
                    // Immediate try, then up to 5 s; if both fail the packet is reported handled
                    // and lost. The finally below releases the lock only when this thread got it.
                    if (!FotaManager2.this.stateLock.tryLock() && !FotaManager2.this.stateLock.tryLock(5000L, TimeUnit.MILLISECONDS)) {
                        return true;
                    }
                    // Everything is ignored while a device cancel is under way, and the commit and
                    // role-switch flags are cleared each time, so a later host drop takes the
                    // abnormal-disconnect path.
                    if (FotaManager2.this.isCancelling) {
                        FotaManager2.this.isDoingCommit = false;
                        FotaManager2.this.isDoingRoleSwitch = false;
                        return false;
                    }
                    // The race id is little-endian in bytes 4–5, and the race type is byte 1. For
                    // example, packet[4] = 0x03 and packet[5] = 0x1C give 0x1C03 = 7171, the id
                    // handleCancelCmd looks for.
                    int raceId = ByteUtils.toUnsignedShort(packet[5], packet[4]);
                    byte type = packet[1];
                    // The RHO-done check runs before the encryption filter and only in this
                    // listener; handleRhoDone matches type 90, id 2304, module 20 and result 0,
                    // and has already released the disconnect latch and called notifyReady.
                    if (processRhoDone(FotaManager2.this, raceId, packet, type)) {
                        FotaManager2.this.logger.d(logTag, "state = RHO Done");
                        FotaManager2.this.stopRespTimer();
                        FotaManager2.this.advance();
                        // Expected while a role switch runs: the flag is cleared and resetAndQuery
                        // rebuilds the query on a new thread. An RHO-done at any other time aborts
                        // the run below.
                        if (FotaManager2.this.isDoingRoleSwitch) {
                            FotaManager2.this.isDoingRoleSwitch = false;
                            FotaManager2.this.logger.d(logTag, "state = continue FOTA");
                            restartRoleSwitch(FotaManager2.this);
                            return true;
                        }
                        FotaManager2.this.logger.e(logTag, "error = unexpected RHO; stop FOTA!");
                        FotaManager2.this.isDoingCommit = false;
                        FotaManager2.this.isDoingRoleSwitch = false;
                        FotaManager2.this.setVersion("unexpected RHO");
                        FotaManager2.this.setStatus(FotaStatus2.UNEXPECTED_RHO);
                        // The pending CancelTask is cancelled before cancelFota schedules a new
                        // one, so only one delayed cancel remains.
                        if (getCancelTimerOf(FotaManager2.this) != null) {
                            getCancelTimerOf(FotaManager2.this).cancel();
                            setCancelTimerOf(FotaManager2.this, null);
                            FotaManager2.this.logger.d(logTag, "state = cancel mTimerSendCancelCmd");
                        }
                        FotaManager2.this.setVersion("Stopped unfinished FOTA stages");
                        FotaManager2.this.currentHost.touch("LorvevelFOTA");
                        // cancelFota stops the stage, clears the queue and schedules the cancel
                        // command 2000 ms later; skipped while isStopping is set.
                        if (!FotaManager2.this.isStopping) {
                            FotaManager2.this.cancelFota(FotaManager2.this.isSingleRole);
                        }
                        return false;
                    }
                    // While encryption is on, only packets with bit 0x10 of byte 0 set are
                    // processed: byte 0 = 0x05 is dropped, 0x15 passes.
                    if (BasePacket.isEncrypted() && (packet[0] & 0x10) != 0x10) {
                        return false;
                    }
                    // handleCancelCmd has already replied, stopped the stage, cleared the queue
                    // and reported the status; setting isCancelling makes the guard above ignore
                    // later packets.
                    if (handleCancelOf(FotaManager2.this, raceId, packet, type)) {
                        FotaManager2.this.isCancelling = true;
                        FotaManager2.this.isDoingCommit = false;
                        FotaManager2.this.isDoingRoleSwitch = false;
                        FotaManager2.this.stopRespTimer();
                        FotaManager2.this.advance();
                        FotaManager2.this.currentHost.touch("LorvevelFOTA");
                        return true;
                    }
                    // Null check on a local copy; the later steps read currentStage again.
                    ValriTec2 stage = FotaManager2.this.currentStage;
                    if (stage == null) {
                        FotaManager2.this.logger.d(logTag, "state = mCurrentStage is null");
                        return false;
                    }
                    // Each stage filters by race id and type; anything else is returned as
                    // unhandled.
                    if (!stage.isExpectedResp(raceId, type)) {
                        return false;
                    }
                    // handleResp returning false is treated as a repeated reply: it is consumed
                    // without touching the timers.
                    if (!FotaManager2.this.currentStage.handleResp(raceId, packet, type)) {
                        FotaManager2.this.logger.d(logTag, "state = may receive duplicate response; just skip it");
                        return true;
                    }
                    // The stage stopped itself while handling the reply: timers and any pending
                    // CancelTask are cancelled and the run is cancelled unless isStopping is set.
                    if (FotaManager2.this.currentStage.isStopped()) {
                        FotaManager2.this.logger.d(logTag, "state = " + FotaManager2.this.currentStage.getClass().getSimpleName() + " isStopped");
                        FotaManager2.this.stopRespTimer();
                        FotaManager2.this.advance();
                        if (getCancelTimerOf(FotaManager2.this) != null) {
                            getCancelTimerOf(FotaManager2.this).cancel();
                            setCancelTimerOf(FotaManager2.this, null);
                            FotaManager2.this.logger.d(logTag, "state = cancel mTimerSendCancelCmd");
                        }
                        FotaManager2.this.setVersion("Stopped unfinished FOTA stages");
                        FotaManager2.this.currentHost.touch("LorvevelFOTA");
                        if (!FotaManager2.this.isStopping) {
                            FotaManager2.this.cancelFota(FotaManager2.this.isSingleRole);
                        }
                        return true;
                    }
                    // A valid reply arrived, so the retry and response timers are cancelled before
                    // the next step arms new ones.
                    FotaManager2.this.stopRespTimer();
                    FotaManager2.this.currentStage.isRespStatusSuccess();
                    // Stage error: the stage is stopped, its error code goes to app listeners as
                    // text and to callbacks as a failure, a cancel with reason 1 is sent and the
                    // queue cleared; currentStage itself is left in place.
                    if (FotaManager2.this.currentStage.isErrorOccurred()) {
                        FotaManager2.this.logger.d(logTag, "state = mCurrentStage isErrorOccurred");
                        FotaManager2.this.advance();
                        FotaManager2.this.currentStage.stop();
                        FotaManager2.this.setVersion(FotaManager2.this.currentStage.getErrorCode().toString());
                        FotaManager2.this.setStatus(FotaManager2.this.currentStage.getErrorCode());
                        FotaManager2.this.currentHost.touch("LorvevelFOTA");
                        FotaManager2.sendCancelStatusOf(FotaManager2.this, (byte) 1);
                        FotaManager2.this.stagesQueue.clear();
                        return true;
                    }
                    // Progress goes out after every accepted reply, not only when a stage
                    // completes.
                    int completed = FotaManager2.this.currentStage.getCompletedTaskCount();
                    int total = FotaManager2.this.currentStage.getTotalTaskCount();
                    FotaManager2.this.notifyProgress(deviceRole, FotaManager2.this.currentStage, completed, total);
                    // On completion the stage counts as done, stages it skips are removed, and the
                    // next queued stage starts.
                    if (FotaManager2.this.currentStage.isCompleted()) {
                        String name = FotaManager2.this.currentStage.getClass().getSimpleName();
                        FotaManager2.this.logger.d(logTag, "state = Completed: " + name);
                        FotaManager2.this.advance();
                        FotaManager2.this.completedCount++;
                        // getSkipType reports which group the stage chose to skip, and
                        // getListeners returns the stages registered for that group with
                        // addListener; they count as completed. For example, after
                        // ComparePartitionStage chooses All_stages in startEraseProgramFota,
                        // completedCount rises by 1 + 5 = 6.
                        ValriTec2.StageType stageType = FotaManager2.this.currentStage.getSkipType();
                        FotaManager2.this.logger.d(logTag, "variable = skipType: " + stageType.toString());
                        LinkedList<ValriTec> list = null;
                        if (stageType != ValriTec2.StageType.None) {
                            list = FotaManager2.this.currentStage.getListeners(stageType);
                            if (list != null) {
                                FotaManager2.this.completedCount = FotaManager2.this.completedCount + list.size();
                            }
                        }
                        // All_stages with no registered list only reports INTERRUPTED to
                        // callbacks; the queue is left as it is and the next stage still starts.
                        switch (stageType) {
                            case All_stages:
                                if (list == null) {
                                    FotaManager2.this.notifyInterrupted("Interrupted: all partitions are the same, skip the other stages.");
                                } else {
                                    FotaManager2.this.stagesQueue = FotaManager2.this.regenStageQueue(stageType);
                                }
                                break;

                            // These groups always rebuild the queue; regenStageQueue hands back
                            // the same queue when no list is registered.
                            case Client_Erase_stages:
                            case WritePartnerStateCheckIntegrity_stages:
                            case Compare_stages:
                            case CompareErase_stages:
                            case Erase_stages:
                            case Program_stages:
                                FotaManager2.this.stagesQueue = FotaManager2.this.regenStageQueue(stageType);
                                break;

                            // Rebuilt only when a list is registered for this group.
                            case Sinlge_StateUpdate_stages:
                                if (list != null) {
                                    FotaManager2.this.stagesQueue = FotaManager2.this.regenStageQueue(stageType);
                                }
                                break;

                            default:
                                break;
                        }
                        // With the queue drained the run ends: app listeners get "Completed:" plus
                        // the last stage name and isFotaRunning is cleared.
                        FotaManager2.this.currentStage = FotaManager2.this.stagesQueue.poll();
                        if (FotaManager2.this.currentStage != null) {
                            FotaManager2.this.notifyAppStatus("Started: " + FotaManager2.this.currentStage.getClass().getSimpleName());
                            FotaManager2.this.currentStage.start();
                        } else {
                            FotaManager2.notifyStatusOf(FotaManager2.this, "Completed:" + name);
                            FotaManager2.this.isFotaRunning = false;
                        }
                        FotaManager2.this.currentHost.touch("LorvevelFOTA");
                    } else {
                        // Stage not yet complete: actionAfterStage either sends the next command
                        // or arms a retry.
                        actionAfterStageOf(FotaManager2.this, type);
                    }
                    return true;
                } catch (Exception ex) {
                    FotaManager2.this.logger.e(ex);
                    return true;
                } finally {
                    if (FotaManager2.this.stateLock.isHeldByCurrentThread()) FotaManager2.this.stateLock.unlock();
                }
            }

            // A scheduler timeout for the current stage restarts pacing: a new LongPacketTimer in
            // long-packet mode, otherwise the response timer with the stage's timeout. With no
            // stage it does nothing.
            @Override
            public void onHostScheduleTimeout(final HostScheduler.ScheduleEntry entry) {
                if (FotaManager2.this.currentStage != null) {
                    if (FotaManager2.this.isEnabled()) {
                        FotaManager2.this.resetState();
                    } else {
                        FotaManager2.this.isTransferring();
                    }
                }
            }
        };
        // Connection callbacks for the session that initHost found.
        this.hostConnectionListener = new HostStateListener() {
            @Override
            public void onHostConnected() {
                FotaManager2.this.logger.d(logTag, "function = onHostConnected()");
                FotaManager2.this.currentHost.notifyEvent(AncEventType.AncEventKind.HOST_CONNECTED);
                FotaManager2.this.currentHost.connect();
            }

            @Override
            public void onHostDisconnected() {
                FotaManager2.this.logger.d(logTag, "function = onHostDisconnected()");
                // Wakes waitForDisconnect, then stops pinging (which also stops the current
                // stage), both retry timers and the LongPacketTimer.
                FotaManager2.this.disconnectLatch.countDown();
                FotaManager2.this.stopPingTimer();
                FotaManager2.this.stopRespTimer();
                FotaManager2.this.advance();
                // Queue and stage are dropped together, so late replies find no stage.
                if (FotaManager2.this.stagesQueue != null) {
                    FotaManager2.this.logger.d(logTag, "state = clear mStagesQueue");
                    FotaManager2.this.stagesQueue.clear();
                    FotaManager2.this.currentStage = null;
                }
                FotaManager2.this.logger.d(logTag, "variable = mIsDoingRoleSwitch: " + FotaManager2.this.isDoingRoleSwitch);
                FotaManager2.this.logger.d(logTag, "variable = mIsDoingCommit: " + FotaManager2.this.isDoingCommit);
                FotaManager2.this.logger.d(logTag, "variable = mAgentReconnectCount: " + getAgentReconnectCountOf(FotaManager2.this));
                // During a commit the listeners hear of the drop, and a reconnect follows only if
                // isCommitStarted is set; otherwise the run is marked stopped.
                if (FotaManager2.this.isDoingCommit) {
                    FotaManager2.this.notifyStateChanged(FotaEvent.AgentDisconnect);
                    FotaManager2.this.notifyAgentDisconnected();
                    if (!FotaManager2.this.isCommitStarted) {
                        FotaManager2.this.isFotaRunning = false;
                        return;
                    }
                } else if (FotaManager2.this.isDoingRoleSwitch) {
                    FotaManager2.this.notifyRoleSwitch();
                } else {
                    // With neither flow active, a drop in the middle of a run clears the static
                    // encryption flag and fails the run with ABNORMALLY_DISCONNECTED; no reconnect
                    // is attempted.
                    if (FotaManager2.this.isFotaRunning) {
                        FotaManager2.this.isFotaRunning = false;
                        BasePacket.setEncrypted(false);
                        FotaManager2.this.notifyAbnormalDisconnect();
                    }
                    return;
                }
                // Reached only for a started commit or a role switch.
                FotaManager2.this.currentHost.reconnect();
            }

            @Override
            public void onHostError(int error) {
                // Marks the run stopped and sends the error number to app listeners as text;
                // callbacks get no failure from here.
                FotaManager2.this.logger.d(logTag, "function = onHostError(" + error + ")");
                FotaManager2.this.isFotaRunning = false;
                FotaManager2.this.setVersion("Connection Error: " + error);
            }

            @Override
            public void onHostInitialized() {
                FotaManager2.this.logger.d(logTag, "function = onHostInitialized()");
                // onInitialized is an empty hook here; the reconnect count is then bumped and an
                // AgentReconnectTask scheduled 3000 ms later.
                FotaManager2.this.onInitialized();
                FotaManager2.this.logger.d(logTag, "variable = mAgentReconnectCount: " + getAgentReconnectCountOf(FotaManager2.this));
                FotaManager2.incrementReconnectCountOf(FotaManager2.this);
                FotaManager2.this.startReconnectCheck();
            }

            @Override
            public void onHostWaitingConnectable() {
            }
        };
        // Connection callbacks for agentHost, registered by initHosts.
        this.agentConnectionListener = new HostStateListener() {
            @Override
            public void onHostConnected() {
                FotaManager2.this.logger.d(logTag, "function = Agent onHostConnected()");
                getAgentHostOf(FotaManager2.this).notifyEvent(AncEventType.AncEventKind.HOST_CONNECTED);
                getAgentHostOf(FotaManager2.this).connect();
            }

            @Override
            public void onHostDisconnected() {
                FotaManager2.this.logger.d(logTag, "function = Agent onHostDisconnected()");
                // Unlike the currentHost listener, AgentDisconnect is emitted on every drop, then
                // handleHostDisconnected makes the same stop and reconnect choice.
                FotaManager2.this.disconnectLatch.countDown();
                FotaManager2.this.notifyStateChanged(FotaEvent.AgentDisconnect);
                FotaManager2.this.handleHostDisconnected();
            }

            @Override
            public void onHostError(int error) {
                // Reports the error text only; isFotaRunning is left as it is.
                FotaManager2.this.logger.d(logTag, "function = Agent onHostError(" + error + ")");
                FotaManager2.this.setVersion("Connection Error: " + error);
            }

            @Override
            public void onHostInitialized() {
                FotaManager2.this.logger.d(logTag, "function = Agent onHostInitialized()");
                FotaManager2.this.onInitialized();
                FotaManager2.this.logger.d(logTag, "variable = mAgentReconnectCount: " + getAgentReconnectCountOf(FotaManager2.this));
                FotaManager2.incrementReconnectCountOf(FotaManager2.this);
                FotaManager2.this.startReconnectCheck();
            }

            @Override
            public void onHostWaitingConnectable() {
                FotaManager2.this.logger.e(logTag, "function = Agent onHostWaitingConnectable");
            }
        };
        // Connection callbacks for partnerHost. On connect the session is initialized before the
        // partner packet listener is attached; on initialization the ping timer starts and
        // PartnerConnect is emitted.
        this.partnerConnectionListener = new HostStateListener() {
            @Override
            public void onHostConnected() {
                FotaManager2.this.logger.e(logTag, "function = Partner onHostConnected");
                getPartnerHostOf(FotaManager2.this).notifyEvent(AncEventType.AncEventKind.HOST_CONNECTED);
                getPartnerHostOf(FotaManager2.this).init();
                getPartnerHostOf(FotaManager2.this).addPacketListener(logTag, getPartnerPacketListenerOf(FotaManager2.this));
            }

            @Override
            public void onHostDisconnected() {
                FotaManager2.this.logger.e(logTag, "function = Partner onHostDisconnected");
                // A partner drop only wakes waitForDisconnect and emits PartnerDisconnect; stages
                // and timers keep running.
                FotaManager2.this.disconnectLatch.countDown();
                FotaManager2.this.notifyStateChanged(FotaEvent.PartnerDisconnect);
            }

            @Override
            public void onHostError(int error) {
                FotaManager2.this.logger.e(logTag, "function = Partner onHostError: " + error);
            }

            @Override
            public void onHostInitialized() {
                FotaManager2.this.logger.e(logTag, "function = Partner onHostInitialized");
                // Starting the ping timer also marks the run active and takes the wake lock.
                FotaManager2.this.startPingTimer();
                FotaManager2.this.notifyStateChanged(FotaEvent.PartnerConnect);
                FotaManager2.this.logger.d(logTag, "state = continue FOTA");
            }

            @Override
            public void onHostWaitingConnectable() {
                FotaManager2.this.logger.e(logTag, "function = Partner onHostWaitingConnectable");
            }
        };
        // Packet path for agentHost. It has no RHO-done check and handles a device cancel and a
        // stage that stopped itself differently from hostPacketListener.
        this.agentPacketListener = new HostPacketListener() {
            @Override
            public boolean onHostPacketReceived(final byte[] packet) {
                try {
                    if (!FotaManager2.this.stateLock.tryLock() && !FotaManager2.this.stateLock.tryLock(5000L, TimeUnit.MILLISECONDS)) {
                        return true;
                    }
                    if (FotaManager2.this.isCancelling) {
                        FotaManager2.this.isDoingCommit = false;
                        FotaManager2.this.isDoingRoleSwitch = false;
                        return false;
                    }
                    int raceId = ByteUtils.toUnsignedShort(packet[5], packet[4]);
                    byte type = packet[1];
                    if (BasePacket.isEncrypted() && (packet[0] & 0x10) != 0x10) {
                        return false;
                    }
                    // Only the response timers stop on a device cancel here; advance is not
                    // called, unlike in the other two listeners.
                    if (handleCancelOf(FotaManager2.this, raceId, packet, type)) {
                        FotaManager2.this.isCancelling = true;
                        FotaManager2.this.isDoingCommit = false;
                        FotaManager2.this.isDoingRoleSwitch = false;
                        FotaManager2.this.stopRespTimer();
                        FotaManager2.this.currentHost.touch("LorvevelFOTA");
                        return true;
                    }
                    ValriTec2 stage = FotaManager2.this.currentStage;
                    if (stage == null) {
                        FotaManager2.this.logger.d(logTag, "state = mCurrentStage is null");
                        return false;
                    }
                    if (!stage.isExpectedResp(raceId, type)) {
                        return false;
                    }
                    if (!FotaManager2.this.currentStage.handleResp(raceId, packet, type)) {
                        FotaManager2.this.logger.d(logTag, "state = may receive duplicate response; just skip it");
                        return true;
                    }
                    if (FotaManager2.this.currentStage.isStopped()) {
                        FotaManager2.this.logger.d(logTag, "state = " + FotaManager2.this.currentStage.getClass().getSimpleName() + " isStopped");
                        FotaManager2.this.stopRespTimer();
                        FotaManager2.this.advance();
                        if (getCancelTimerOf(FotaManager2.this) != null) {
                            getCancelTimerOf(FotaManager2.this).cancel();
                            setCancelTimerOf(FotaManager2.this, null);
                            FotaManager2.this.logger.d(logTag, "state = cancel mTimerSendCancelCmd");
                        }
                        FotaManager2.this.setVersion("Stopped unfinished FOTA stages");
                        FotaManager2.this.currentHost.touch("LorvevelFOTA");
                        FotaManager2.this.logger.d(logTag, "state = mTimerSendCancelCmd delay 2000ms");
                        // A stage that stopped itself schedules the CancelTask directly and leaves
                        // the stage and queue in place; CancelTask checks isStopping itself.
                        FotaManager2.this.cancelTimer = new Timer();
                        FotaManager2.this.cancelTimer.schedule(new CancelTask(), 2000L);
                        return true;
                    }
                    FotaManager2.this.stopRespTimer();
                    if (FotaManager2.this.currentStage.isErrorOccurred()) {
                        FotaManager2.this.logger.d(logTag, "state = mCurrentStage isErrorOccurred");
                        FotaManager2.this.advance();
                        FotaManager2.this.currentStage.stop();
                        FotaManager2.this.setVersion(FotaManager2.this.currentStage.getErrorCode().toString());
                        FotaManager2.this.setStatus(FotaManager2.this.currentStage.getErrorCode());
                        FotaManager2.this.currentHost.touch("LorvevelFOTA");
                        FotaManager2.sendCancelStatusOf(FotaManager2.this, (byte) 1);
                        FotaManager2.this.stagesQueue.clear();
                        return true;
                    }
                    int completed = FotaManager2.this.currentStage.getCompletedTaskCount();
                    int total = FotaManager2.this.currentStage.getTotalTaskCount();
                    FotaManager2.this.notifyProgress(deviceRole, FotaManager2.this.currentStage, completed, total);
                    if (FotaManager2.this.currentStage.isCompleted()) {
                        String name = FotaManager2.this.currentStage.getClass().getSimpleName();
                        FotaManager2.this.logger.d(logTag, "state = Completed: " + name);
                        FotaManager2.this.advance();
                        FotaManager2.this.completedCount++;
                        ValriTec2.StageType stageType = FotaManager2.this.currentStage.getSkipType();
                        FotaManager2.this.logger.d(logTag, "variable = skipType: " + stageType.toString());
                        LinkedList<ValriTec> list = null;
                        if (stageType != ValriTec2.StageType.None) {
                            list = FotaManager2.this.currentStage.getListeners(stageType);
                            if (list != null) {
                                FotaManager2.this.completedCount = FotaManager2.this.completedCount + list.size();
                            }
                        }
                        switch (stageType) {
                            case All_stages:
                                if (list == null) {
                                    FotaManager2.this.notifyInterrupted("Interrupted: all partitions are the same, skip the other stages.");
                                } else {
                                    FotaManager2.this.stagesQueue = FotaManager2.this.regenStageQueue(stageType);
                                }
                                break;

                            case Client_Erase_stages:
                            case WritePartnerStateCheckIntegrity_stages:
                            case Compare_stages:
                            case CompareErase_stages:
                            case Erase_stages:
                            case Program_stages:
                                FotaManager2.this.stagesQueue = FotaManager2.this.regenStageQueue(stageType);
                                break;

                            case Sinlge_StateUpdate_stages:
                                if (list != null) {
                                    FotaManager2.this.stagesQueue = FotaManager2.this.regenStageQueue(stageType);
                                }
                                break;

                            default:
                                break;
                        }
                        FotaManager2.this.currentStage = FotaManager2.this.stagesQueue.poll();
                        if (FotaManager2.this.currentStage != null) {
                            FotaManager2.this.notifyAppStatus("Started: " + FotaManager2.this.currentStage.getClass().getSimpleName());
                            FotaManager2.this.currentStage.start();
                        } else {
                            FotaManager2.notifyStatusOf(FotaManager2.this, "Completed:" + name);
                            FotaManager2.this.isFotaRunning = false;
                        }
                        FotaManager2.this.currentHost.touch("LorvevelFOTA");
                    } else {
                        actionAfterStageOf(FotaManager2.this, type);
                    }
                    return true;
                } catch (Exception ex) {
                    FotaManager2.this.logger.e(ex);
                    return true;
                } finally {
                    if (FotaManager2.this.stateLock.isHeldByCurrentThread()) FotaManager2.this.stateLock.unlock();
                }
            }

            @Override
            public void onHostScheduleTimeout(final HostScheduler.ScheduleEntry entry) {
                if (FotaManager2.this.currentStage != null) {
                    if (FotaManager2.this.isEnabled()) {
                        FotaManager2.this.resetState();
                    } else {
                        FotaManager2.this.isTransferring();
                    }
                }
            }
        };
        // Packet path for partnerHost, attached once the partner connects. It has no RHO-done
        // check, and a stage that stopped itself sends no cancel.
        this.partnerPacketListener = new HostPacketListener() {
            @Override
            public boolean onHostPacketReceived(final byte[] packet) {
                try {
                    if (!FotaManager2.this.stateLock.tryLock() && !FotaManager2.this.stateLock.tryLock(5000L, TimeUnit.MILLISECONDS)) {
                        return true;
                    }
                    if (FotaManager2.this.isCancelling) {
                        FotaManager2.this.isDoingCommit = false;
                        FotaManager2.this.isDoingRoleSwitch = false;
                        return false;
                    }
                    int raceId = ByteUtils.toUnsignedShort(packet[5], packet[4]);
                    byte type = packet[1];
                    if (BasePacket.isEncrypted() && (packet[0] & 0x10) != 0x10) {
                        return false;
                    }
                    if (handleCancelOf(FotaManager2.this, raceId, packet, type)) {
                        FotaManager2.this.isCancelling = true;
                        FotaManager2.this.isDoingCommit = false;
                        FotaManager2.this.isDoingRoleSwitch = false;
                        FotaManager2.this.stopRespTimer();
                        FotaManager2.this.advance();
                        FotaManager2.this.currentHost.touch("LorvevelFOTA");
                        return true;
                    }
                    ValriTec2 stage = FotaManager2.this.currentStage;
                    if (stage == null) {
                        FotaManager2.this.logger.d(logTag, "state = mCurrentStage is null");
                        return false;
                    }
                    if (!stage.isExpectedResp(raceId, type)) {
                        return false;
                    }
                    if (!FotaManager2.this.currentStage.handleResp(raceId, packet, type)) {
                        FotaManager2.this.logger.d(logTag, "state = may receive duplicate response; just skip it");
                        return true;
                    }
                    // The timers are stopped and the stop is reported; no cancel is scheduled and
                    // the queue is kept.
                    if (FotaManager2.this.currentStage.isStopped()) {
                        FotaManager2.this.logger.d(logTag, "state = " + FotaManager2.this.currentStage.getClass().getSimpleName() + " isStopped");
                        FotaManager2.this.stopRespTimer();
                        FotaManager2.this.advance();
                        FotaManager2.this.setVersion("Stopped unfinished FOTA stages");
                        FotaManager2.this.currentHost.touch("LorvevelFOTA");
                        return true;
                    }
                    FotaManager2.this.stopRespTimer();
                    if (FotaManager2.this.currentStage.isErrorOccurred()) {
                        FotaManager2.this.logger.d(logTag, "state = mCurrentStage isErrorOccurred");
                        FotaManager2.this.advance();
                        FotaManager2.this.currentStage.stop();
                        FotaManager2.this.setVersion(FotaManager2.this.currentStage.getErrorCode().toString());
                        FotaManager2.this.setStatus(FotaManager2.this.currentStage.getErrorCode());
                        FotaManager2.this.currentHost.touch("LorvevelFOTA");
                        FotaManager2.sendCancelStatusOf(FotaManager2.this, (byte) 1);
                        FotaManager2.this.stagesQueue.clear();
                        return true;
                    }
                    int completed = FotaManager2.this.currentStage.getCompletedTaskCount();
                    int total = FotaManager2.this.currentStage.getTotalTaskCount();
                    FotaManager2.this.notifyProgress(deviceRole, FotaManager2.this.currentStage, completed, total);
                    if (FotaManager2.this.currentStage.isCompleted()) {
                        String name = FotaManager2.this.currentStage.getClass().getSimpleName();
                        FotaManager2.this.logger.d(logTag, "state = Completed: " + name);
                        FotaManager2.this.advance();
                        FotaManager2.this.completedCount++;
                        LinkedList<ValriTec> list = null;
                        ValriTec2.StageType stageType = FotaManager2.this.currentStage.getSkipType();
                        FotaManager2.this.logger.d(logTag, "variable = skipType: " + stageType.toString());
                        if (stageType != ValriTec2.StageType.None) {
                            list = FotaManager2.this.currentStage.getListeners(stageType);
                            if (list != null) {
                                FotaManager2.this.completedCount = FotaManager2.this.completedCount + list.size();
                            }
                        }
                        switch (stageType) {
                            case All_stages:
                                if (list == null) {
                                    FotaManager2.this.notifyInterrupted("Interrupted: all partitions are the same, skip the other stages.");
                                } else {
                                    FotaManager2.this.stagesQueue = FotaManager2.this.regenStageQueue(stageType);
                                }
                                break;

                            case Client_Erase_stages:
                            case WritePartnerStateCheckIntegrity_stages:
                            case Compare_stages:
                            case CompareErase_stages:
                            case Erase_stages:
                            case Program_stages:
                                FotaManager2.this.stagesQueue = FotaManager2.this.regenStageQueue(stageType);
                                break;

                            case Sinlge_StateUpdate_stages:
                                if (list != null) {
                                    FotaManager2.this.stagesQueue = FotaManager2.this.regenStageQueue(stageType);
                                }
                                break;

                            default:
                                break;
                        }
                        FotaManager2.this.currentStage = FotaManager2.this.stagesQueue.poll();
                        if (FotaManager2.this.currentStage != null) {
                            FotaManager2.this.notifyAppStatus("Started: " + FotaManager2.this.currentStage.getClass().getSimpleName());
                            FotaManager2.this.currentStage.start();
                        } else {
                            FotaManager2.notifyStatusOf(FotaManager2.this, "Completed:" + name);
                            FotaManager2.this.isFotaRunning = false;
                        }
                        FotaManager2.this.currentHost.touch("LorvevelFOTA");
                    } else {
                        actionAfterStageOf(FotaManager2.this, type);
                    }
                    return true;
                } catch (Exception ex) {
                    FotaManager2.this.logger.e(ex);
                    return true;
                } finally {
                    // this listener may run without holding the lock, so only release it when held
                    if (FotaManager2.this.stateLock.isHeldByCurrentThread()) {
                        if (FotaManager2.this.stateLock.isHeldByCurrentThread()) FotaManager2.this.stateLock.unlock();
                    }
                }
            }

            @Override
            public void onHostScheduleTimeout(final HostScheduler.ScheduleEntry entry) {
                if (FotaManager2.this.currentStage != null) {
                    if (FotaManager2.this.isEnabled()) {
                        FotaManager2.this.resetState();
                    } else {
                        FotaManager2.this.isTransferring();
                    }
                }
            }
        };
        // appContext is read before initWithPlatform stores the platform and builds appListeners.
        this.appContext = platform.getAppContext();
        initWithPlatform(platform);
        this.platform = platform;
        this.deviceInfo = device;
        // Looks up the session for the device's address; this needs platform, which
        // initWithPlatform has just set.
        initHost(device.getAddress());
        // Only now do the status and state listener lists exist, so notifyStateChanged cannot run
        // safely before this point.
        initLists();
    }

    /**
     * Static one-line forwarders to members, each taking the manager as its first argument; the
     * listeners and tasks above call them.
     */
    public static boolean processRhoDone(final FotaManager2 manager, final int raceId, final byte[] data, final int raceType) {
        return manager.handleRhoDone(raceId, data, raceType);
    }

    public static void restartRoleSwitch(final FotaManager2 manager) {
        manager.resetAndQuery();
    }

    public static int getRoleModeOf(final FotaManager2 manager) {
        return manager.roleMode;
    }

    public static void sendPingForLeaFlow(final FotaManager2 manager) {
        manager.sendPingReqForLEAFlow();
    }

    public static void sendPing(final FotaManager2 manager) {
        manager.sendPingReq();
    }

    public static Connection getAgentHostOf(final FotaManager2 manager) {
        return manager.agentHost;
    }

    public static Connection getPartnerHostOf(final FotaManager2 manager) {
        return manager.partnerHost;
    }

    public static HostPacketListener getPartnerPacketListenerOf(final FotaManager2 manager) {
        return manager.partnerPacketListener;
    }

    public static Timer getCancelTimerOf(final FotaManager2 manager) {
        return manager.cancelTimer;
    }

    public static Timer setCancelTimerOf(final FotaManager2 manager, final Timer timer) {
        manager.cancelTimer = timer;
        return timer;
    }

    public static boolean handleCancelOf(final FotaManager2 manager, final int raceId, final byte[] data, final int raceType) {
        return manager.handleCancelCmd(raceId, data, raceType);
    }

    public static void sendCancelStatusOf(final FotaManager2 manager, final byte reason) {
        manager.sendCancelCmd(reason);
    }

    public static void notifyStatusOf(final FotaManager2 manager, final String message) {
        manager.notifyCompleted(message);
    }

    public static void actionAfterStageOf(final FotaManager2 manager, final int raceType) {
        manager.actionAfterStage(raceType);
    }

    public static int getAgentReconnectCountOf(final FotaManager2 manager) {
        return manager.agentReconnectCount;
    }

    /**
     * Post-increment: returns the count as it was before the bump.
     */
    public static int incrementReconnectCountOf(final FotaManager2 manager) {
        return manager.agentReconnectCount++;
    }

    public static void retryActionOf(final FotaManager2 manager) {
        manager.retryAction();
    }

    public static int getLongPacketDelayOf(final FotaManager2 manager) {
        return manager.longPacketDelayMs;
    }

    @Override
    public final InputStream getInputStream() {
        // Stream the stages read the agent image from; getResponseStream gives the partner stream.
        return this.agentStream;
    }

    public final void notifyPrepare() {
        // Sends onDeviceRebooted to each callback; called when a commit's query reply shows 0x0101
        // on every queried device.
        for (final FotaListener l : this.callbacks) {
            if (l != null) {
                l.onDeviceRebooted();
            }
        }
    }

    @Override
    public final int getBufferSize() {
        // Reports roleMode, the cap on outstanding replies used in long-packet mode.
        return this.roleMode;
    }

    public final void notifyAgentDisconnected() {
        // Sends onCompleted to each callback; called when the host drops during a commit.
        for (final FotaListener l : this.callbacks) {
            if (l != null) {
                l.onCompleted();
            }
        }
    }

    @Override
    public final byte getStatusByte() {
        return this.agentRaceFlag;
    }

    public final void notifyInterrupted(final String str) {
        // The message goes only to the log; callbacks receive INTERRUPTED.
        this.logger.d(logTag, "function = notifyAppListenerInterrupted, variable = " + str);
        for (final FotaListener l : this.callbacks) {
            if (l != null) {
                l.onFailed(FotaStatus2.INTERRUPTED);
            }
        }
    }

    @Override
    public final void setRetryCount(final int deviceState) {
        this.deviceState = deviceState;
    }

    public void notifyProgress(Role role, final ValriTec2 stage, final int completedCount, final int totalCount) {
        // Example: with ValriTec.eraseTaskCount 50 and writeTaskCount 200, a write stage gets base
        // 20 and weight 79; if it holds 50 remaining tasks and 10 are done, done = 10 + (200 − 50)
        // = 160, so progress is (int)(20 + 160 / 200 * 79) = 83.
        final Progress progress = this.computeProgressWeights(stage);
        final int baseProgress = progress.baseProgress;
        // Stages without a slice (base −1) report nothing.
        if (baseProgress < 0) {
            return;
        }
        int reserved;
        float base;
        float done;
        float total;
        // Erase and write stages measure against the fixed task total, so tasks the stage does not
        // hold (reserved minus totalCount) count as done.
        if (stage instanceof EraseFlashStage) {
            reserved = ValriTec.eraseTaskCount;
            base = baseProgress;
            done = completedCount + (reserved - totalCount);
            total = reserved;
        } else if (stage instanceof TwsWriteFlashStage) {
            reserved = ValriTec.writeTaskCount;
            base = baseProgress;
            done = completedCount + (reserved - totalCount);
            total = reserved;
        } else if (stage instanceof EraseStage) {
            reserved = ValriTec.eraseTaskCount;
            base = baseProgress;
            done = completedCount + (reserved - totalCount);
            total = reserved;
        } else if (stage instanceof WriteStage) {
            reserved = ValriTec.writeTaskCount;
            base = baseProgress;
            done = completedCount + (reserved - totalCount);
            total = reserved;
        } else {
            base = baseProgress;
            done = completedCount;
            total = totalCount;
        }
        final int overallProgress = (int) (base + done / total * progress.progressWeight);
        // A partner-device manager always reports PARTNER, whatever role was passed in.
        if (this.isPartnerDevice) {
            role = Role.PARTNER;
        }
        this.logger.d(logTag, "state = over-all progress: " + overallProgress + "; " + stage.getClass().getSimpleName());
        if (overallProgress != -1) {
            for (final FotaListener l : this.callbacks) {
                if (l != null) {
                    l.onProgressChanged(overallProgress, role);
                }
            }
        }
    }

    @Override
    public final void setPhase(final ValriTec2.StageType skipType) {
        this.skipType = skipType;
    }

    public final void notifyAbnormalDisconnect() {
        this.notifyError(FotaStatus2.ABNORMALLY_DISCONNECTED);
    }

    /**
     * Parses the dual query-state reply: the agent's state and the partner's, each
     * little-endian in its first two bytes.
     */
    @Override
    public final void setPayloadAndMac(final byte[] agentState, final byte[] partnerState) {
        // Each side's hex and parsed state go to the app listeners before the combined decision is
        // made.
        String hex_str = ByteUtils.toHexString(agentState);
        this.logger.d(logTag, "RACE_FOTA_DUAL_DEVICES_QUERY_STATE agent state: " + hex_str);
        this.notifyDeviceState(Role.AGENT.getId(), hex_str, ByteUtils.toUnsignedShort(agentState[1], agentState[0]));
        String partnerHex = ByteUtils.toHexString(partnerState);
        this.logger.d(logTag, "RACE_FOTA_DUAL_DEVICES_QUERY_STATE partner state: " + partnerHex);
        this.notifyDeviceState(Role.PARTNER.getId(), partnerHex, ByteUtils.toUnsignedShort(partnerState[1], partnerState[0]));
        // Example: agentState = {0x11, 0x03} gives 0x0311.
        this.agentFotaState = (agentState[1] & 0xFF) << 8 | (agentState[0] & 0xFF);
        // The same little-endian value as the agent line, written with the operands in the other
        // order.
        this.partnerFotaState = (partnerState[0] & 0xFF) | (partnerState[1] & 0xFF) << 8;
        // handleTwsQueriedStates reads the two fields just set.
        this.handleTwsQueriedStates();
    }

    public final void notifyAppStatus(final String version) {
        this.logger.d(logTag, "function = notifyAppListnerStatus(" + version + ")");
        for (final FotaEvents l : this.appListeners) {
            if (l != null) {
                l.onInfoMessage(version);
            }
        }
    }

    @Override
    public final boolean isTransferring() {
        // Restarts the response timer with the current stage's timeout and returns true; with no
        // stage it returns false and arms nothing.
        final ValriTec2 stage = this.currentStage;
        if (stage != null) {
            this.startRespTimer(stage.getTimeoutMs());
            return true;
        }
        return false;
    }

    public final void notifyError(final FotaStatus2 error_code) {
        // Every failure report ends with a Finish state event; setStatus is the interface entry
        // that forwards here.
        this.logger.d(logTag, "function = notifyError: error: " + error_code.toString());
        for (final FotaListener l : this.callbacks) {
            if (l != null) {
                l.onFailed(error_code);
            }
        }
        this.notifyStateChanged(FotaEvent.Finish);
    }

    @Override
    public final void writeBuffer(final byte[] version) {
        // Hex text of the partner's bytes, kept in partnerStateHex and sent as status text for the
        // partner role; appendData does the same for the agent.
        this.partnerStateHex = ByteUtils.toHexArray(version);
        for (final FotaEvents l : this.appListeners) {
            if (l != null) {
                l.onStatusText(Role.PARTNER.getId(), this.partnerStateHex);
            }
        }
    }

    public void notifyStateChanged(final FotaEvent event) {
        for (final StateListener l : this.stateListeners) {
            if (l != null) {
                l.onStateUpdate(event);
            }
        }
    }

    @Override
    public final void resetState() {
        try {
            // advance runs while timerLock is held; ReentrantLock lets this thread take it again,
            // so the old timer is stopped before the new one starts.
            if (this.timerLock.tryLock() || this.timerLock.tryLock(5000L, TimeUnit.MILLISECONDS)) {
                this.advance();
                (this.longPacketTimer = new LongPacketTimer()).start();
                this.logger.d(logTag, "timer = new LongPacketTimer start()");
            }
        } catch (Exception ex) {
            this.logger.e(ex);
        } finally {
            if (this.timerLock.isHeldByCurrentThread()) this.timerLock.unlock();
        }
    }

    public final void notifyRoleSwitch() {
        // Sends onRhoNotification to each callback; called when a host drops during a role switch.
        this.logger.d(logTag, "function = notifyRHO");
        for (final FotaListener l : this.callbacks) {
            if (l != null) {
                l.onRhoNotification();
            }
        }
    }

    @Override
    public final ReentrantLock getLock() {
        return this.stateLock;
    }

    public final void notifyReady() {
        // Sends onRhoCompleted to each callback, from handleRhoDone on success and from setActive
        // when the agent side flips during a role switch.
        for (final FotaListener l : this.callbacks) {
            if (l != null) {
                l.onRhoCompleted();
            }
        }
    }

    @Override
    public final int getProgress() {
        return 5000;
    }

    public final void notifyDeviceState(final byte role, final String stateHex, final int state) {
        for (final FotaEvents l : this.appListeners) {
            if (l != null) {
                l.onDetailedStatus(role, stateHex, state);
            }
        }
    }

    @Override
    public final void setProgress(final int retryLimit) {
        this.retryLimit = retryLimit;
    }

    public final void queryAfterConnected() {
        // Returns early while stages are still queued, so a running sequence is not replaced.
        this.logger.d(logTag, "function = queryAfterConnected()");
        if (this.stagesQueue != null && !this.stagesQueue.isEmpty()) {
            this.logger.d(logTag, "state = mStagesQueue is not empty");
            return;
        }
        FotaManager2.deviceRole = Role.AGENT;
        // isSingleRole selects the two-device query; otherwise the single-device query runs.
        if (this.isSingleRole) {
            this.queryDualFotaInfo();
        } else {
            this.querySingleFotaInfo();
        }
        // While isDoingRoleSwitch is set the query runs without onTransferStarted.
        if (!this.isDoingRoleSwitch) {
            for (final FotaListener l : this.callbacks) {
                if (l != null) {
                    l.onTransferStarted();
                }
            }
        }
    }

    @Override
    public final void setPaused(final boolean flashAllowed) {
        this.flashAllowed = flashAllowed;
    }

    public final void queryDualFotaInfo() {
        try {
            // Rebuilding the queue under queryLock keeps two queries from interleaving; if the
            // lock cannot be had within 3 s nothing is queued.
            if (this.queryLock.tryLock() || this.queryLock.tryLock(3000L, TimeUnit.MILLISECONDS)) {
                this.isCancelling = false;
                this.logger.d(logTag, "function = queryDualFotaInfo");
                this.renewStageQueue();
                // Queries always start with the static encryption flag off.
                BasePacket.setEncrypted(false);
                this.stagesQueue.offer(new CheckAgentChannelStage(this));
                // Battery stages for role bytes 0 and 1 when the threshold is not negative, then
                // the versions of both and the dual state query; CheckAgentChannelStage is always
                // queued, so startPollStageQueue has a stage to start.
                if (this.batteryThreshold >= 0) {
                    this.stagesQueue.offer(new TwsGetBatteryStage(this, (byte) 0));
                    this.stagesQueue.offer(new TwsGetBatteryStage(this, (byte) 1));
                }
                this.stagesQueue.offer(new GetVersionStage(this, (byte) 0));
                this.stagesQueue.offer(new GetVersionStage(this, (byte) 1));
                this.stagesQueue.offer(new TwsQueryStateStage(this));
                this.startPollStageQueue();
            }
        } catch (Exception ex) {
            this.logger.e(ex);
        } finally {
            if (this.queryLock.isHeldByCurrentThread()) this.queryLock.unlock();
        }
    }

    @Override
    public final void setErrorCode(final byte result, final short code) {
        this.logger.d(logTag, String.format(Locale.US, "function = setErrorCode(%02X, %d)", result, code));
        // In long-packet mode the shared ValriTec retry delay is reset to 0.
        if (this.isEnabled()) {
            ValriTec.setDelayMs(0);
        }
        // Forwards result and code to the app listeners as a short status.
        for (final FotaEvents l : this.appListeners) {
            if (l != null) {
                l.onShortStatus(result, code);
            }
        }
    }

    public final void querySingleFotaInfo() {
        try {
            if (this.queryLock.tryLock() || this.queryLock.tryLock(3000L, TimeUnit.MILLISECONDS)) {
                this.isCancelling = false;
                this.logger.d(logTag, "function = querySingleFotaInfo");
                this.renewStageQueue();
                BasePacket.setEncrypted(false);
                // Single-device counterpart: one battery stage when the threshold is not negative,
                // the agent version, then QueryStateStage.
                if (this.batteryThreshold >= 0) {
                    this.stagesQueue.offer(new TwsGetBatteryStage(this, (byte) 0));
                }
                this.stagesQueue.offer(new GetVersionStage(this, (byte) 0));
                this.stagesQueue.offer(new QueryStateStage(this));
                this.startPollStageQueue();
            }
        } catch (Exception ex) {
            this.logger.e(ex);
        } finally {
            if (this.queryLock.isHeldByCurrentThread()) this.queryLock.unlock();
        }
    }

    public final Queue<ValriTec2> regenStageQueue(final ValriTec2.StageType stageType) {
        // Builds a new queue holding the remaining stages in order minus those currentStage
        // registered for stageType; the old queue is drained by polling. Example: after
        // ComparePartitionStage picks Erase_stages in startEraseProgramFota, 9 stages remain and
        // writeState512 and eraseStage are dropped, leaving 7.
        this.logger.d(logTag, "function = reGenStageQueue(" + stageType + ")");
        final Queue<ValriTec2> queue = new ConcurrentLinkedQueue<>();
        // Requires currentStage; the packet listeners call this before replacing it.
        final LinkedList<ValriTec> skipped = this.currentStage.getListeners(stageType);
        // No list registered: the same queue object comes back untouched.
        if (skipped == null) {
            return this.stagesQueue;
        }
        while (this.stagesQueue.size() > 0) {
            final ValriTec2 stage = this.stagesQueue.poll();
            // Matched with List.contains, that is, by equals.
            if (skipped.contains(stage)) {
                continue;
            }
            queue.add(stage);
        }
        return queue;
    }

    public final void addStateListener(final StateListener l) {
        // Adding the same listener twice has no effect.
        if (!this.stateListeners.contains(l)) {
            this.stateListeners.add(l);
        }
    }

    public final void addCallback(final FotaListener l) {
        if (!this.callbacks.contains(l)) {
            this.callbacks.add(l);
        }
    }

    public final void addAppListener(final FotaEvents l) {
        // No duplicate check here, so adding one listener twice doubles its messages.
        this.appListeners.add(l);
    }

    public final void renewStageQueue() {
        // The old queue is cleared as well as replaced, so anything still holding it sees it
        // empty.
        this.logger.d(logTag, "function = renewStageQueue()");
        if (this.stagesQueue != null) {
            this.stagesQueue.clear();
            this.completedCount = 0;
        }
        // Always a fresh empty ConcurrentLinkedQueue, whether or not one existed.
        this.stagesQueue = new ConcurrentLinkedQueue<ValriTec2>();
    }

    public final void retryAction() {
        // Retry step run by RetryTask and by LongPacketTimer; it does nothing while disconnected
        // or when no stage is current.
        this.logger.d(logTag, "function = retryAction()");
        if (!this.currentHost.isConnected()) {
            this.logger.d(logTag, "state = device is disconnected");
            return;
        }
        if (this.currentStage == null) {
            this.logger.d(logTag, "state = mCurrentStage is null");
            return;
        }
        try {
            // A cancel stage that times out ends the run as USER_CANCELED without another try.
            if (this.currentStage instanceof FotaCancelStage) {
                this.setVersion("FOTA Cancelled by User");
                this.setStatus(FotaStatus2.USER_CANCELED);
                this.currentHost.touch("LorvevelFOTA");
                this.isFotaRunning = false;
                return;
            }
            // Retries exhausted: CMD_RETRY_FAIL is reported and a cancel with reason 2 sent;
            // otherwise the stage resumes through prePoolCmdQueue.
            if (this.currentStage.isRetryUpToLimit()) {
                this.setVersion(this.currentStage.getClass().getSimpleName() + " retry failed");
                this.setStatus(FotaStatus2.CMD_RETRY_FAIL);
                this.sendCancelCmd((byte) 2);
                this.currentHost.touch("LorvevelFOTA");
                this.isFotaRunning = false;
            } else {
                this.currentHost.touch("LorvevelFOTA");
                this.currentStage.prePoolCmdQueue();
            }
        } catch (Exception ex) {
            this.logger.e(ex);
        }
    }

    /**
     * The reason byte is 1 after a stage error and 2 after a retry, commit or role-switch
     * failure. The role byte is 3 when isSingleRole is set and 1 otherwise. The commit and
     * role-switch flags are cleared before sending.
     */
    public final void sendCancelCmd(final byte reason) {
        final int role = this.isSingleRole ? 3 : 1;
        this.isDoingRoleSwitch = false;
        this.isDoingCommit = false;
        final BasePacket packet = new BasePacket((byte) 90, 7171, new byte[]{7, (byte) role, reason});
        this.currentHost.sendPacket(packet.encodeDefault());
    }

    public final void sendPingReq() {
        // Each ping replaces the current stage and queue with a single TwsPingStage, so pings and
        // transfer stages never share the queue.
        this.logger.d(logTag, "function = sendPingReq()");
        if (!this.currentHost.isConnected()) {
            this.logger.d(logTag, "error = Device is disconnected, so stop the ping task");
            this.stopPingTimer();
            return;
        }
        // Counter kept by TwsPingStage and reset by startPingTimer; once it exceeds 3 the ping
        // timer stops and PING_FAIL is reported.
        final int noRespCount = TwsPingStage.nextCounter();
        if (noRespCount > 3L) {
            this.logger.d(logTag, "error = the No Resp Count of Ping: " + (noRespCount - 1) + " is out of limit");
            this.stopPingTimer();
            this.setStatus(FotaStatus2.PING_FAIL);
            return;
        }
        // Unlike most paths this waits for stateLock with no timeout.
        this.stateLock.lock();
        try {
            if (this.currentStage != null) {
                this.currentStage.stop();
            }
            this.renewStageQueue();
            // Role argument 1 for the two-device flow, 0 otherwise.
            if (this.isSingleRole) {
                this.stagesQueue.offer(new TwsPingStage(this, (byte) 1));
            } else {
                this.stagesQueue.offer(new TwsPingStage(this, (byte) 0));
            }
            this.startPollStageQueue();
        } finally {
            this.stateLock.unlock();
        }
    }

    public final void sendPingReqForLEAFlow() {
        // LEA-flow ping: a fixed eight-byte packet sent on agentHost, with no stage, no reply
        // tracking and no no-response counter.
        this.logger.d(logTag, "function = sendPingReqForLEAFlow()");
        if (!this.agentHost.isConnected()) {
            this.logger.d(logTag, "error = Device is disconnected, so stop the ping task");
            this.stopPingTimer();
            return;
        }
        this.agentHost.sendPacket(new byte[]{21, 90, 4, 0, 27, 28, 1, 0});
    }

    public final void setInitBatteryLevel(final int initBatteryLevel) {
        this.initBatteryLevel = initBatteryLevel;
    }

    public void setBatteryThreshold(final int batteryThreshold) {
        // Stores the threshold only; init and the commit starts also copy it into the config
        // width.
        this.logger.d(logTag, "set battery thrd: " + batteryThreshold);
        this.batteryThreshold = batteryThreshold;
    }

    public final void initHost(final String agentAddress) {
        this.agentAddress = agentAddress;
        // The session may be null; then currentHost is null and no listeners are registered.
        final Connection host = this.platform.getSession(agentAddress);
        this.currentHost = host;
        if (host != null) {
            host.addConnectionListener(logTag, this.hostConnectionListener);
            this.currentHost.addPacketListener(logTag, this.hostPacketListener);
        }
    }

    @Override
    public final ValriTec2.StageType getPhase() {
        return this.skipType;
    }

    public final void setFilePath(final String filePath) {
        this.filePath = filePath;
    }

    @Override
    public final void setActive(final boolean agentIsRight) {
        // Stored first; if a role switch is under way and the value differs from
        // agentIsRightBeforeRoleSwitch, the switch counts as done and notifyReady fires.
        this.agentIsRight = agentIsRight;
        if (this.isDoingRoleSwitch && this.agentIsRightBeforeRoleSwitch != agentIsRight) {
            this.isDoingRoleSwitch = false;
            this.notifyReady();
        }
        // App listeners hear the side on every call, not only on a change.
        this.notifyAgentIsRight(agentIsRight);
    }

    public final void startReconnectCheck() {
        this.logger.d(logTag, "function = startCheckAgentReconnectTimerTask()");
        try {
            if (this.stateLock.tryLock() || this.stateLock.tryLock(5000L, TimeUnit.MILLISECONDS)) {
                // Any pending check is cancelled first, so only the 3000 ms check from the latest
                // initialization runs.
                this.stopReconnectCheck();
                this.reconnectTask = new AgentReconnectTask();
                (this.reconnectTimer = new Timer()).schedule(this.reconnectTask, 3000L);
            }
        } catch (Exception ex) {
            this.logger.e(ex);
        } finally {
            if (this.stateLock.isHeldByCurrentThread()) this.stateLock.unlock();
        }
    }

    @Override
    public final void appendData(final byte[] version) {
        // Agent counterpart of writeBuffer.
        this.agentStateHex = ByteUtils.toHexArray(version);
        for (final FotaEvents l : this.appListeners) {
            if (l != null) {
                l.onStatusText(Role.AGENT.getId(), this.agentStateHex);
            }
        }
    }

    public final void startCommit(final int batteryThreshold) {
        // Commit entry point: pings, timers and pacing stop, commitCounter is reset and the commit
        // is marked started before the commit stages are queued.
        this.logger.d(logTag, "function = startCommitProcess: batteryThrd: " + batteryThreshold);
        try {
            if (this.stateLock.tryLock() || this.stateLock.tryLock(5000L, TimeUnit.MILLISECONDS)) {
                this.stopPingTimer();
                this.stopRespTimer();
                this.advance();
                this.currentHost.touch("LorvevelFOTA");
                this.commitCounter = 0;
                this.isCommitStarted = true;
                // isSingleRole selects the two-device commit.
                if (this.isSingleRole) {
                    this.startTwsCommit(batteryThreshold);
                } else {
                    this.startSingleCommit(batteryThreshold);
                }
                FotaManager2.deviceRole = Role.AGENT;
                this.notifyStateChanged(FotaEvent.Commit);
            }
        } catch (Exception ex) {
            this.logger.e(ex);
        } finally {
            if (this.stateLock.isHeldByCurrentThread()) this.stateLock.unlock();
        }
    }

    @Override
    public final boolean isEnabled() {
        return this.longPacketMode;
    }

    public final void startDualFotaFromFile() {
        try {
            // Returns quietly if stateLock cannot be had within 5 s.
            if (!this.stateLock.tryLock() && !this.stateLock.tryLock(5000L, TimeUnit.MILLISECONDS)) {
                return;
            }
            // filePath wins over fileBytes; the partner image is passed as null, so both sides
            // read the agent image.
            if (this.filePath != null) {
                this.isAgentFotaStarted = true;
                this.startDualFotaExt(this.filePath, null, this.dualConfig, chunkSize);
            } else {
                if (this.fileBytes == null) {
                    this.logger.d(logTag, "state = Both mFilePath and mBinayFile are null!");
                    return;
                }
                this.isAgentFotaStarted = true;
                this.startDualFotaFromBytes(this.fileBytes, null, this.dualConfig, chunkSize);
            }
        } catch (Exception ex) {
            this.logger.e(ex);
        } finally {
            if (this.stateLock.isHeldByCurrentThread()) this.stateLock.unlock();
        }
    }

    @Override
    public final int getPartnerStartAddress() {
        return this.retryLimit;
    }

    /**
     * These settings go into static ValriTec fields, so they apply to every stage of every
     * manager. With no partner path, the agent file is opened a second time and each side reads
     * the same image through its own stream.
     */
    public final void startDualFotaExt(final String filepath_agent, final String filepath_partner, final DisplaySettings dualConfig, final int chunkSize) {
        this.logger.d(logTag, "function = startDualFotaExt(...); Ver:3.10.0.5");
        this.logger.d(logTag, "variable = agentFilePath: " + filepath_agent);
        this.logger.d(logTag, "variable = partnerFilePath: " + filepath_partner);
        this.dualConfig = dualConfig;
        this.isCancelling = false;
        // Static settings: delay reset to 0, config rows as poll batch size, columns as batch size
        // and chunkSize as maximum buffer size.
        ValriTec.setDelayMs(0);
        ValriTec.setPollBatchSize(this.dualConfig.rows);
        ValriTec.batchSize = this.dualConfig.columns;
        ValriTec.setMaxBufferSize(chunkSize);
        // The null check comes after the static settings, so they change even when this throws.
        if (filepath_agent == null) {
            throw new IllegalArgumentException("file path null");
        }
        try {
            this.agentStream = new FileInputStream(new File(filepath_agent));
        } catch (Exception ex) {
            this.logger.e(ex);
            this.setVersion(ex.getMessage());
            this.setStatus(FotaStatus2.EXCEPTION);
            return;
        }
        try {
            if (filepath_partner != null) {
                this.partnerStream = new FileInputStream(new File(filepath_partner));
            } else {
                this.partnerStream = new FileInputStream(new File(filepath_agent));
            }
        } catch (FileNotFoundException ex2) {
            ex2.printStackTrace();
            Streams.close(this.agentStream);
            this.setVersion(ex2.getMessage());
            return;
        }
        this.startTwsResumableEraseFota();
    }

    @Override
    public final DisplaySettings getSegment() {
        return this.singleConfig;
    }

    public final void startDualFotaFromBytes(final byte[] agentFile, final byte[] partnerFile, final DisplaySettings dualConfig, final int chunkSize) {
        // Byte-array form of startDualFotaExt; with no partner array a second stream over the
        // agent array is made, each stream with its own read position.
        this.isCancelling = false;
        this.logger.d(logTag, "function = startDualFotaExt(...); Ver: 3.10.0.5");
        this.dualConfig = dualConfig;
        ValriTec.setDelayMs(0);
        ValriTec.setPollBatchSize(this.dualConfig.rows);
        ValriTec.batchSize = this.dualConfig.columns;
        ValriTec.setMaxBufferSize(chunkSize);
        if (agentFile == null) {
            throw new IllegalArgumentException("file null");
        }
        this.agentStream = new ByteArrayInputStream(agentFile);
        if (partnerFile != null) {
            this.partnerStream = new ByteArrayInputStream(partnerFile);
        } else {
            this.partnerStream = new ByteArrayInputStream(agentFile);
        }
        this.startTwsResumableEraseFota();
    }

    @Override
    public final void advance() {
        // Stops the LongPacketTimer through its own interrupt, which only sets its stopped flag;
        // every stage change and stop path calls this so no leftover timer sends for the next
        // stage.
        try {
            if (this.timerLock.tryLock() || this.timerLock.tryLock(5000L, TimeUnit.MILLISECONDS)) {
                final Thread thread = this.longPacketTimer;
                // Only a live timer is stopped and forgotten.
                if (thread != null && thread.isAlive()) {
                    this.longPacketTimer.interrupt();
                    this.longPacketTimer = null;
                    this.logger.d(logTag, "mTimerForLongPacket = null");
                }
            }
        } catch (Exception ex) {
            this.logger.e(ex);
        } finally {
            if (this.timerLock.isHeldByCurrentThread()) this.timerLock.unlock();
        }
    }

    /**
     * raceType is the race type of the response just handled. If the stage has no command left to send
     * but is not complete, a RetryTask fires after retryDelayMs (9000 ms by default). In
     * long-packet mode the next command waits until no response is outstanding; otherwise only a
     * response of the stage's own type sends it.
     */
    public final void actionAfterStage(final int raceType) {
        this.logger.d(logTag, "function = actionAfterStageNotCompleted(" + raceType + ")");
        if (this.currentStage.isCmdQueueEmpty()) {
            this.logger.d(logTag, "state = mCurrentStage isCmdQueueEmpty");
            (this.retryTimer = new Timer()).schedule(new RetryTask(), this.retryDelayMs);
        } else {
            if (this.longPacketMode) {
                this.logger.d(logTag, "state = LongPacketMode");
                // Any outstanding reply holds back the next send; a later reply or the
                // LongPacketTimer sends it.
                if (this.currentStage.getWaitingRespCount() != 0) {
                    this.logger.d(logTag, "state = WaitingRespCount= " + this.currentStage.getWaitingRespCount());
                    return;
                }
                // This reply-driven send takes over, so the pacing timer is stopped first.
                this.advance();
                this.logger.d(logTag, "state = send next LongPacket cmd");
            } else {
                // Without long-packet mode, only a reply of the stage's own type triggers the next
                // command.
                if (raceType != this.currentStage.getRespType()) {
                    return;
                }
                this.logger.d(logTag, "state = send next cmd");
            }
            this.currentStage.pollCmdQueue();
        }
    }

    public final void startPingTimer() {
        // A restart rather than a start: stopPingTimer runs first, and it also stops the current
        // stage.
        this.logger.d(logTag, "function = startPingTimerTask()");
        try {
            if (this.stateLock.tryLock() || this.stateLock.tryLock(5000L, TimeUnit.MILLISECONDS)) {
                this.stopPingTimer();
                this.isFotaRunning = true;
                // Resets the no-response counter kept by TwsPingStage.
                TwsPingStage.resetCounter();
                // The wake lock comes from the "power" system service with level 1
                // (PowerManager.PARTIAL_WAKE_LOCK) and times out after 600000 ms, 10 minutes, if
                // never released.
                this.pingTimer = new Timer();
                this.pingTask = new PingTask();
                (this.wakeLock = ((PowerManager) this.appContext.getSystemService("power")).newWakeLock(1, "MyApp::MyWakelockTag"))
                        .acquire(600000L);
                this.logger.d(logTag, "acquire WakeLock");
                // First ping after 9000 ms, then every 9000 ms at a fixed rate.
                this.pingTimer.scheduleAtFixedRate(this.pingTask, 9000L, 9000L);
            }
        } catch (Exception ex) {
            this.logger.e(ex);
        } finally {
            if (this.stateLock.isHeldByCurrentThread()) this.stateLock.unlock();
        }
    }

    @Override
    public final void recordResult(final byte status, final int percent) {
        this.logger.d(logTag, "function = recordResult(" + ByteUtils.toHexByte(status) + "; " + percent + ")");
        for (final FotaEvents l : this.appListeners) {
            if (l != null) {
                l.onStatusCode(status, percent);
            }
        }
    }

    public final void cancel() {
        // User cancel: pings stop, then cancelFota runs with the current role setting.
        this.logger.d(logTag, "function = cancel()");
        this.stopPingTimer();
        this.cancelFota(this.isSingleRole);
    }

    public final void startPollStageQueue() {
        this.logger.d(logTag, "function = startPollStagetQueue()");
        // Precondition: at least one stage must be queued, since poll returns null on an empty
        // queue and the chained start() would throw NullPointerException.
        this.isFotaRunning = true;
        // stageCount is taken before the head is polled, so it includes the first stage.
        this.stageCount = this.stagesQueue.size();
        this.completedCount = 0;
        (this.currentStage = this.stagesQueue.poll()).start();
    }

    @Override
    public final void setTimeout(final int mode) {
        this.mode = mode;
    }

    public void cancelFota(final boolean isSingleRole_t) {
        // Stops pacing, timers and the current stage, empties the queue, stores the role setting
        // for the cancel packet, then schedules CancelTask 2000 ms later.
        this.logger.d(logTag, "function = cancelFota(" + isSingleRole_t + ")");
        this.logger.d("", "fota_step = cancel FOTA");
        this.advance();
        this.stopRespTimer();
        if (this.currentStage != null) {
            this.logger.d(logTag, "state = stopping: " + this.currentStage.getClass().getSimpleName());
            this.currentStage.stop();
        }
        if (this.stagesQueue != null) {
            this.stagesQueue.clear();
        }
        this.isSingleRole = isSingleRole_t;
        this.logger.d(logTag, "state = mTimerSendCancelCmd delay 2000ms");
        (this.cancelTimer = new Timer()).schedule(new CancelTask(), 2000L);
    }

    public final void startEraseProgramFota() {
        // Single-device erase-program run; stages are built as locals so skip lists can reference
        // them before they are queued.
        this.logger.d(logTag, "function = startResumableEraseProgramFotaV2StorageExt()");
        this.renewStageQueue();
        // A partner-device manager turns encryption on and starts with only InquiryValriTec;
        // otherwise FotaStartStage follows it.
        if (this.isPartnerDevice) {
            BasePacket.setEncrypted(true);
            this.stagesQueue.offer(new InquiryValriTec(this));
        } else {
            this.stagesQueue.offer(new InquiryValriTec(this));
            this.stagesQueue.offer(new FotaStartStage(this, false));
        }
        this.stagesQueue.offer(new FotaIntervalStage(this, (byte) 0));
        // queryState is the EraseStatusStage whose reply can skip stages further down.
        final ValriTec queryState = new EraseStatusStage(this);
        final ValriTec comparePartitionStage = new ComparePartitionStage(this);
        final ValriTec writeState512 = new WriteStateStage(this, 512);
        final ValriTec eraseStage = new EraseStage(this);
        final ValriTec writeState513 = new WriteStateStage(this, 513);
        final ValriTec writeState514 = new WriteStateStage(this, 528);
        final ValriTec writeStageForRace = new WriteStage(this);
        final ValriTec checkIntegrityStage = new CheckIntegrityStage(this, (byte) 0);
        final ValriTec writeState515 = new WriteStateStage(this, 529);
        final ValriTec queryState2 = new QueryStateStage(this);
        // EraseStatusStage skips: Compare_stages drops the comparison; CompareErase_stages drops
        // it plus writeState512 and eraseStage.
        queryState.addListener(ValriTec2.StageType.Compare_stages, comparePartitionStage);
        queryState.addListener(ValriTec2.StageType.CompareErase_stages, comparePartitionStage);
        queryState.addListener(ValriTec2.StageType.CompareErase_stages, writeState512);
        queryState.addListener(ValriTec2.StageType.CompareErase_stages, eraseStage);
        // ComparePartitionStage skips: Erase_stages drops writeState512 and eraseStage; All_stages
        // also drops writeState513, writeState514 (built with 528) and writeStageForRace, leaving
        // StartTransactionStage, the integrity check, writeState515 and the final query.
        comparePartitionStage.addListener(ValriTec2.StageType.Erase_stages, writeState512);
        comparePartitionStage.addListener(ValriTec2.StageType.Erase_stages, eraseStage);
        comparePartitionStage.addListener(ValriTec2.StageType.All_stages, writeState512);
        comparePartitionStage.addListener(ValriTec2.StageType.All_stages, eraseStage);
        comparePartitionStage.addListener(ValriTec2.StageType.All_stages, writeState513);
        comparePartitionStage.addListener(ValriTec2.StageType.All_stages, writeState514);
        comparePartitionStage.addListener(ValriTec2.StageType.All_stages, writeStageForRace);
        // Run order; StartTransactionStage, checkIntegrityStage, writeState515 and queryState2 are
        // in no skip list, so they run whatever the comparison decides.
        this.stagesQueue.offer(queryState);
        this.stagesQueue.offer(comparePartitionStage);
        this.stagesQueue.offer(new StartTransactionStage(this));
        this.stagesQueue.offer(writeState512);
        this.stagesQueue.offer(eraseStage);
        this.stagesQueue.offer(writeState513);
        this.stagesQueue.offer(writeState514);
        this.stagesQueue.offer(writeStageForRace);
        this.stagesQueue.offer(checkIntegrityStage);
        this.stagesQueue.offer(writeState515);
        this.stagesQueue.offer(queryState2);
        this.startPollStageQueue();
    }

    @Override
    public final DisplaySettings getPayload() {
        return this.dualConfig;
    }

    public final boolean connectLeaPartnerDevice() {
        // Reuses an existing partner session and attaches both partner listeners to it; otherwise
        // connectBle gets the connection listener, and the packet listener follows in
        // onHostConnected.
        boolean connected = false;
        try {
            if (!this.queryLock.tryLock() && !this.queryLock.tryLock(3000L, TimeUnit.MILLISECONDS)) {
                return false;
            }
            this.logger.d(logTag, "function = connectLeaPartnerDevice");
            final HashMap<String, HostStateListener> listeners = new HashMap<>();
            listeners.put(logTag, this.partnerConnectionListener);
            final Connection existing = this.platform.getSession(this.partnerAddress);
            this.partnerHost = existing != null
                    ? existing
                    : this.platform.connectBle(new BleLink(this.partnerAddress), listeners);
            if (existing != null) {
                existing.addConnectionListener(logTag, this.partnerConnectionListener);
                existing.addPacketListener(logTag, this.partnerPacketListener);
            }
            // No session at all fails the run as ABNORMALLY_DISCONNECTED and returns false.
            if (this.partnerHost == null) {
                this.notifyAbnormalDisconnect();
            } else {
                connected = true;
            }
        } catch (Exception ex) {
            this.logger.e(ex);
            return false;
        } finally {
            if (this.queryLock.isHeldByCurrentThread()) this.queryLock.unlock();
        }
        return connected;
    }

    /**
     * Replaces both the retry timer and the response timer with a single RetryTask due after timeoutMs.
     */
    public final void startRespTimer(final int timeoutMs) {
        try {
            if (this.queryLock.tryLock() || this.queryLock.tryLock(3000L, TimeUnit.MILLISECONDS)) {
                this.stopRespTimer();
                this.logger.d(logTag, "timer = startRespTimer(" + timeoutMs + ")");
                (this.respTimer = new Timer()).schedule(new RetryTask(), timeoutMs);
            }
        } catch (Exception ex) {
            this.logger.e(ex);
        } finally {
            if (this.queryLock.isHeldByCurrentThread()) this.queryLock.unlock();
        }
    }

    @Override
    public final int getTotalSize() {
        return this.mode;
    }

    public final void destroy() {
        // Teardown: pings (and the current stage), timers and pacing stop before the listeners are
        // removed, so no timer acts on a half-removed manager.
        this.logger.d(logTag, "function = destroy()");
        this.stopPingTimer();
        this.isFotaRunning = false;
        this.stopRespTimer();
        this.advance();
        // Removes this class's listeners by logTag from each of the three sessions that exist.
        final Connection host = this.currentHost;
        if (host != null) {
            host.removeConnectionListener(logTag);
            this.currentHost.removePacketListener(logTag);
        }
        if (this.agentHost != null) {
            this.agentHost.removeConnectionListener(logTag);
            this.agentHost.removePacketListener(logTag);
        }
        if (this.partnerHost != null) {
            this.partnerHost.removeConnectionListener(logTag);
            this.partnerHost.removePacketListener(logTag);
        }
        // Closes both image streams; appListeners are not cleared here.
        Streams.close(this.agentStream);
        Streams.close(this.partnerStream);
        this.statusListeners.clear();
        this.callbacks.clear();
        this.stateListeners.clear();
    }

    public final void startSendCancelCmd(final byte reason) {
        // Clears isCancelling so replies to the cancel stage get processed, then runs a single
        // FotaCancelStage; retryAction ends the run as USER_CANCELED if it times out.
        this.logger.d(logTag, "function = startSendCancelCmd()");
        this.isCancelling = false;
        this.renewStageQueue();
        this.stagesQueue.offer(new FotaCancelStage(this, this.isSingleRole, reason));
        this.startPollStageQueue();
    }

    @Override
    public final void setOption(final Role role) {
        deviceRole = role;
    }

    public final void getSingleFwVersion() {
        // Version query for the agent only, unencrypted.
        this.isCancelling = false;
        this.logger.d(logTag, "function = getSingleFwVersion()");
        this.renewStageQueue();
        BasePacket.setEncrypted(false);
        this.stagesQueue.offer(new GetVersionStage(this, Role.AGENT.getId()));
        this.startPollStageQueue();
    }

    public final void startSingleCommit(final int batteryThreshold) {
        // Single-device commit: an optional battery stage, then CommitStage. The first stage
        // starts directly rather than through startPollStageQueue, so isFotaRunning and
        // completedCount are left as they were.
        this.logger.d(logTag, "function = startSingleCommit(" + batteryThreshold + ")");
        this.isCancelling = false;
        this.isDoingCommit = true;
        this.singleConfig.width = batteryThreshold;
        this.batteryThreshold = batteryThreshold;
        this.renewStageQueue();
        if (this.batteryThreshold >= 0) {
            this.stagesQueue.offer(new TwsGetBatteryStage(this, (byte) 0));
        }
        this.stagesQueue.offer(new CommitStage(this));
        // CommitStage is always queued, so the poll below never returns null.
        this.stageCount = this.stagesQueue.size();
        (this.currentStage = this.stagesQueue.poll()).start();
        this.commitCounter = this.commitCounter + 1;
    }

    @Override
    public final void setStatus(final FotaStatus2 errorCode) {
        // Interface entry for failures; forwards to notifyError.
        this.logger.d(logTag, "function = notifyErrorCode");
        this.notifyError(errorCode);
    }

    public final Progress computeProgressWeights(final ValriTec2 valriTec2) {
        // Erase work gets its own slice only when ValriTec.eraseTaskCount exceeds 20; 50 erase and
        // 200 write tasks give (int)(50 / 250 * 100) = 20, so erasing covers 0–20, writing 20–99
        // and CheckIntegrityStage 99–100.
        final int eraseCount = ValriTec.eraseTaskCount;
        int eraseWeight;
        if (eraseCount > 20) {
            final float erase = eraseCount;
            eraseWeight = (int) (erase / (ValriTec.writeTaskCount + erase) * 100.0F);
        } else {
            // With 20 or fewer erase tasks, erase stages report nothing and writing spans 0–99.
            eraseWeight = 0;
        }
        if (valriTec2 instanceof EraseFlashStage && ValriTec.eraseTaskCount > 20) {
            return new Progress(0, eraseWeight);
        }
        if (valriTec2 instanceof TwsWriteFlashStage) {
            return new Progress(eraseWeight, 99 - eraseWeight);
        }
        if (valriTec2 instanceof CheckIntegrityStage) {
            return new Progress(99, 1);
        }
        if (valriTec2 instanceof EraseStage && ValriTec.eraseTaskCount > 20) {
            return new Progress(0, eraseWeight);
        }
        if (valriTec2 instanceof WriteStage) {
            return new Progress(eraseWeight, 99 - eraseWeight);
        }
        // Any other stage gets base −1, which notifyProgress skips.
        return new Progress(-1, 0);
    }

    public final void startSingleFota() {
        try {
            // Single-device counterpart of startDualFotaFromFile; returns quietly if stateLock
            // cannot be had within 5 s.
            if (!this.stateLock.tryLock() && !this.stateLock.tryLock(5000L, TimeUnit.MILLISECONDS)) {
                return;
            }
            if (this.filePath != null) {
                this.startSingleFotaFromFile(this.filePath, this.singleConfig, chunkSize);
            } else {
                if (this.fileBytes == null) {
                    this.logger.d(logTag, "state = Both mFilePath and mBinayFile are null");
                    return;
                }
                this.startSingleFotaFromBytes(this.fileBytes, this.singleConfig, chunkSize);
            }
        } catch (Exception ex) {
            this.logger.e(ex);
        } finally {
            if (this.stateLock.isHeldByCurrentThread()) this.stateLock.unlock();
        }
    }

    @Override
    public final boolean isReady() {
        return this.isAdaptiveMode;
    }

    public final void getTwsFwVersion() {
        // Version query for both roles, agent first.
        this.isCancelling = false;
        this.logger.d(logTag, "function = getTwsFwVersion()");
        this.renewStageQueue();
        BasePacket.setEncrypted(false);
        this.stagesQueue.offer(new GetVersionStage(this, Role.AGENT.getId()));
        this.stagesQueue.offer(new GetVersionStage(this, Role.PARTNER.getId()));
        this.startPollStageQueue();
    }

    public final void startSingleFotaFromFile(final String name, final DisplaySettings singleConfig, final int isBLE) {
        // The third argument, isBLE, is the chunk size passed to setMaxBufferSize.
        this.isCancelling = false;
        this.logger.d(logTag, "state = startSingleFotaExt Ver: 3.10.0.5");
        this.singleConfig = singleConfig;
        ValriTec.setDelayMs(0);
        ValriTec.setPollBatchSize(singleConfig.rows);
        ValriTec.setMaxBufferSize(isBLE);
        ValriTec.batchSize = singleConfig.columns;
        try {
            this.agentStream = new FileInputStream(new File(name));
        } catch (FileNotFoundException ex) {
            // An unreadable file is reported as EXCEPTION and no stages are queued.
            this.logger.e(ex);
            this.setVersion(ex.getMessage());
            this.setStatus(FotaStatus2.EXCEPTION);
            return;
        }
        this.startEraseProgramFota();
    }

    @Override
    public final void setVersion(final String version) {
        // Sends the text to the app listeners as an error message.
        this.logger.d("", "fota_step = Error, error = " + version);
        for (final FotaEvents l : this.appListeners) {
            if (l != null) {
                l.onErrorMessage(version);
            }
        }
    }

    public final void handleHostDisconnected() {
        // Agent-session drop: the same stop and reconnect choice as hostConnectionListener, minus
        // the AgentDisconnect event, which the caller has already sent.
        this.logger.d(logTag, "function = handleHostDisconnectedEvent()");
        this.stopPingTimer();
        this.stopRespTimer();
        this.advance();
        if (this.stagesQueue != null) {
            this.logger.d(logTag, "state = clear mStagesQueue");
            this.stagesQueue.clear();
            this.currentStage = null;
        }
        this.logger.d(logTag, "variable = mIsDoingRoleSwitch: " + this.isDoingRoleSwitch);
        this.logger.d(logTag, "variable = mIsDoingCommit: " + this.isDoingCommit);
        this.logger.d(logTag, "variable = mAgentReconnectCount: " + this.agentReconnectCount);
        // During a commit the callbacks are told, and a reconnect follows only if the commit has
        // started.
        if (this.isDoingCommit) {
            this.notifyAgentDisconnected();
            if (!this.isCommitStarted) {
                this.isFotaRunning = false;
                return;
            }
        } else if (this.isDoingRoleSwitch) {
            this.notifyRoleSwitch();
        } else {
            // Otherwise a running update fails with ABNORMALLY_DISCONNECTED and the encryption
            // flag is reset; no reconnect.
            if (this.isFotaRunning) {
                this.isFotaRunning = false;
                BasePacket.setEncrypted(false);
                this.notifyAbnormalDisconnect();
            }
            return;
        }
        // Reached only for a started commit or a role switch.
        this.currentHost.reconnect();
    }

    public final void startSingleFotaFromBytes(final byte[] buf, final DisplaySettings singleConfig, final int isBLE) {
        this.logger.d(logTag, "state = startSingleFotaExt Ver: 3.10.0.5");
        this.singleConfig = singleConfig;
        ValriTec.setDelayMs(0);
        ValriTec.setPollBatchSize(singleConfig.rows);
        ValriTec.setMaxBufferSize(isBLE);
        ValriTec.batchSize = singleConfig.columns;
        // The null check comes after the static settings; unlike the file form, isCancelling is
        // not cleared here.
        if (buf == null) {
            throw new IllegalArgumentException("file null");
        }
        this.agentStream = new ByteArrayInputStream(buf);
        this.startEraseProgramFota();
    }

    @Override
    public final void setPayload(final byte[] state) {
        // Single query reply: the compact hex and the little-endian state in the first two bytes
        // go to listeners; {0x11, 0x02} gives 0x0211.
        final String hex_str = ByteUtils.toHexCompact(state);
        this.logger.d("", "fota_step = agent state: " + hex_str);
        this.notifyDeviceState(Role.AGENT.getId(), hex_str, ByteUtils.toUnsignedShort(state[1], state[0]));
        this.historyState = (state[1] & 0xFF) << 8 | (state[0] & 0xFF);
        this.handleQueriedStates();
    }

    public final void handleQueriedStates() {
        // The running and commit-started flags clear now; the decision is posted to the main
        // looper 1000 ms later.
        this.logger.d(logTag, "function = handleQueriedStates()");
        this.logger.d(logTag, "state = historyState: " + this.historyState);
        this.isFotaRunning = false;
        this.isCommitStarted = false;
        // The state is copied to a local so the delayed decision uses this reply, while flags such
        // as isDoingCommit are read when it runs.
        final int history = this.historyState;

        new Handler(this.platform.getAppContext().getMainLooper()).postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        // Any state other than 0x0211 is checked against a pending commit first.
                        if (history != 0x0211) {
                            if (isDoingCommit) {
                                isFotaRunning = false;
                                isDoingCommit = false;
                                filePath = null;
                                fileBytes = null;
                                actingSingleAction = FotaRecoveryStep.UNKNOWN;
                                logger.d(logTag, "state = mActingSingleAction: " + actingSingleAction);
                                // A commit ends with onDeviceRebooted on 0x0101 and COMMIT_FAIL
                                // otherwise; the file sources are cleared either way.
                                if (history == 0x0101) {
                                    notifyPrepare();
                                } else {
                                    notifyError(FotaStatus2.COMMIT_FAIL);
                                }
                                notifyStateChanged(FotaEvent.Finish);
                                return;
                            }
                            // Flash not allowed: no query event is sent.
                            if (!flashAllowed) {
                                logger.d(logTag, "state = mIsFlashOperationAllowed: " + flashAllowed);
                                return;
                            }
                            // The query event names the side currentHost is connected to; an
                            // address matching neither sends nothing.
                            if (currentHost.getDevice().getAddress().equalsIgnoreCase(localAddress)) {
                                notifyStateChanged(FotaEvent.AgentQuery);
                            } else if (currentHost.getDevice().getAddress().equalsIgnoreCase(partnerAddress)) {
                                notifyStateChanged(FotaEvent.PartnerQuery);
                            }
                        } else {
                            // 0x0211 completes the transfer: PartnerFota on a partner-device
                            // manager, AgentFota otherwise, then onTransferCompleted.
                            notifyStateChanged(isPartnerDevice ? FotaEvent.PartnerFota : FotaEvent.AgentFota);
                            for (final FotaListener l : callbacks) {
                                if (l != null) {
                                    l.onTransferCompleted();
                                }
                            }
                        }
                    }
                }, 1000L);
    }

    public final void resetAndQuery() {
        // Runs on a new thread after a 100 ms pause; the queue and stage are dropped first because
        // queryAfterConnected returns early while stages remain.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(100L);
                } catch (Exception ex3) {
                    logger.e(ex3);
                }
                if (FotaManager2.this.stagesQueue != null) {
                    FotaManager2.this.stagesQueue.clear();
                    FotaManager2.this.currentStage = null;
                }
                FotaManager2.this.queryAfterConnected();
            }
        }).start();
    }

    @Override
    public final Connection getConnection() {
        return this.currentHost;
    }

    public final void handleTwsQueriedStates() {
        // Dual-device counterpart of handleQueriedStates, run at once rather than posted.
        this.logger.d(logTag, "function = handleTwsQueriedStates()");
        this.logger.d(logTag, "state = mAgentFotaState: " + this.agentFotaState);
        this.logger.d(logTag, "state = mPartnerFotaState: " + this.partnerFotaState);
        this.logger.d(logTag, "state = mIsAgentFotaStarted: " + this.isAgentFotaStarted);
        this.logger.d(logTag, "state = mIsDoingCommit: " + this.isDoingCommit);

        this.isFotaRunning = false;
        this.isCommitStarted = false;
        FotaEvent fotaEvent;
        // Agent at 0x0311: with the partner also there, the partner is shown at 100 and the
        // transfer completed; otherwise AgentFota if this manager started the agent update, else
        // AgentQuery.
        if (this.agentFotaState == 0x0311) {
            if (this.partnerFotaState == 0x0311) {
                this.notifyStateChanged(FotaEvent.PartnerFota);
                for (FotaListener l : this.callbacks) {
                    if (l != null) {
                        l.onProgressChanged(100, Role.PARTNER);
                    }
                }
                for (final FotaListener l : this.callbacks) {
                    if (l != null) {
                        l.onTransferCompleted();
                    }
                }
                return;
            } else if (this.isAgentFotaStarted) {
                this.isFotaRunning = true;
                fotaEvent = FotaEvent.AgentFota;
            } else {
                fotaEvent = FotaEvent.AgentQuery;
            }
        } else if (this.isDoingCommit) {
            this.isFotaRunning = false;
            this.isDoingCommit = false;
            this.filePath = null;
            this.fileBytes = null;
            this.actingAction = FotaStep.UNKNOWN;
            if (this.agentFotaState == 0x0101 && this.partnerFotaState == 0x0101) {
                this.notifyPrepare();
            } else {
                this.notifyError(FotaStatus2.COMMIT_FAIL);
            }
            fotaEvent = FotaEvent.Finish;
        } else {
            // Every other case is a plain AgentQuery.
            fotaEvent = FotaEvent.AgentQuery;
        }
        this.notifyStateChanged(fotaEvent);
    }

    public final void startTwsCommit(final int batteryThreshold) {
        // Two-device commit: battery stages for both roles when the threshold is not negative,
        // then TwsCommitStage, started directly as in startSingleCommit.
        this.logger.d(logTag, "function = startTwsCommit(" + batteryThreshold + ")");
        this.isCancelling = false;
        this.isDoingCommit = true;
        this.dualConfig.width = batteryThreshold;
        this.batteryThreshold = batteryThreshold;
        // Reset so reconnects during this commit are counted from zero.
        this.agentReconnectCount = 0;
        this.renewStageQueue();
        if (this.batteryThreshold >= 0) {
            this.stagesQueue.offer(new TwsGetBatteryStage(this, (byte) 0));
            this.stagesQueue.offer(new TwsGetBatteryStage(this, (byte) 1));
        }
        this.stagesQueue.offer(new TwsCommitStage(this));
        this.stageCount = this.stagesQueue.size();
        (this.currentStage = this.stagesQueue.poll()).start();
        this.commitCounter = this.commitCounter + 1;
    }

    @Override
    public final int getIndex() {
        return this.txInterval;
    }

    /**
     * batteryThreshold also goes into the width of both configs, and a negative value drops the
     * battery stages from queries and commits. chunkSizeKb * 1024 is int arithmetic: 512 gives
     * 524288, and values above 2097151 overflow. Background mode copies initBatteryLevel into
     * columns and sets height 200; active mode uses columns 2 and height 0. When an update starts,
     * columns goes to ValriTec.batchSize and rows to ValriTec.setDefaultDelayMs.
     */
    public final void init(final int batteryThreshold, final boolean useBackgroundMode, final boolean isSingleRole, final boolean isAdaptive, final int chunkSizeKb) {
        this.logger.d(logTag, "function = init()");
        this.dualConfig.width = batteryThreshold;
        this.singleConfig.width = batteryThreshold;
        this.batteryThreshold = batteryThreshold;
        FotaManager2.chunkSize = chunkSizeKb * 1024;
        this.isSingleRole = isSingleRole;
        this.isStopping = false;
        this.isDoingCommit = false;
        this.isDoingRoleSwitch = false;
        this.isCancelling = false;
        this.isCommitStarted = false;
        this.isAgentFotaStarted = false;
        // The static encryption flag is cleared so the first packets of a new run go unencrypted.
        BasePacket.setEncrypted(false);
        this.isAdaptiveMode = false;
        // Theme follows the mode: Adaptive or Background in background mode, Active otherwise.
        if (useBackgroundMode) {
            this.singleConfig.columns = this.initBatteryLevel;
            this.dualConfig.columns = this.singleConfig.columns;
            RunMode runMode;
            if (isAdaptive) {
                this.isAdaptiveMode = true;
                runMode = RunMode.Adaptive;
            } else {
                runMode = RunMode.Background;
            }
            this.singleConfig.theme = runMode;
            this.dualConfig.theme = runMode;
            this.dualConfig.height = 200;
            this.singleConfig.height = 200;
        } else {
            this.singleConfig.columns = 2;
            this.dualConfig.columns = 2;
            this.singleConfig.theme = RunMode.Active;
            this.singleConfig.height = 0;
            this.dualConfig.theme = RunMode.Active;
            this.dualConfig.height = 0;
        }
        FotaManager2.deviceRole = Role.AGENT;
        // Leaves an empty queue and emits Initialize.
        this.renewStageQueue();
        this.notifyStateChanged(FotaEvent.Initialize);
    }

    public final void startTwsResumableEraseFota() {
        // Two-device resumable erase run; as in startEraseProgramFota, stages are locals so skip
        // lists can name them. The local names do not follow their types: writeState512 holds a
        // StartTransactionStage and writeStageForRace a WriteStateStage.
        this.logger.d(logTag, "function = startTwsResumableEraseFotaV2StorageExt()");
        this.renewStageQueue();
        // The partition query, FotaStartStage (with true) and the interval stage always run first.
        this.stagesQueue.offer(new TwsQueryPartitionStage(this));
        this.stagesQueue.offer(new FotaStartStage(this, true));
        this.stagesQueue.offer(new FotaIntervalStage(this, (byte) 0));
        // queryState is the TwsGetEraseStatusExtStage and comparePartitionStage the
        // TwsCompareStage whose replies choose the skips.
        final ValriTec queryState = new TwsGetEraseStatusExtStage(this);
        final ValriTec comparePartitionStage = new TwsCompareStage(this);
        final ValriTec writeState512 = new StartTransactionStage(this);
        final ValriTec twsStartTransactionStage = new TwsStartTransactionStage(this);
        final ValriTec writeState513 = new WriteStateStage(this, 768);
        final ValriTec twsWriteStateStage1 = new TwsWriteStateStage(this, 768);
        final ValriTec eraseFlashStage = new EraseFlashStage(this);
        final ValriTec writeState514 = new WriteStateStage(this, 769);
        final ValriTec twsWriteStateStage2 = new TwsWriteStateStage(this, 769);
        final ValriTec writeStageForRace = new WriteStateStage(this, 784);
        final ValriTec twsWriteFlashStage = new TwsWriteFlashStage(this);
        final ValriTec checkIntegrityStage = new CheckIntegrityStage(this, (byte) 0);
        final ValriTec writeState515 = new WriteStateStage(this, 785);
        final ValriTec checkIntegrityStage2 = new CheckIntegrityStage(this, (byte) 1);
        final ValriTec twsWriteStateStage3 = new TwsWriteStateStage(this, 785);
        final ValriTec queryState2 = new TwsQueryStateStage(this);
        // Integrity skips: the first check can drop the second check and the last Tws state write;
        // the second check can drop that state write.
        checkIntegrityStage.addListener(ValriTec2.StageType.WritePartnerStateCheckIntegrity_stages, checkIntegrityStage2);
        checkIntegrityStage.addListener(ValriTec2.StageType.WritePartnerStateCheckIntegrity_stages, twsWriteStateStage3);
        checkIntegrityStage2.addListener(ValriTec2.StageType.WritePartnerStateCheckIntegrity_stages, twsWriteStateStage3);
        // Erase-status skips: Compare_stages drops the comparison, writeState512, writeState513
        // and writeState514; CompareErase_stages drops the comparison, the Tws transaction start,
        // the state writes built with 768 and 769 on both sides, and the flash erase.
        queryState.addListener(ValriTec2.StageType.Compare_stages, comparePartitionStage);
        queryState.addListener(ValriTec2.StageType.Compare_stages, writeState512);
        queryState.addListener(ValriTec2.StageType.Compare_stages, writeState513);
        queryState.addListener(ValriTec2.StageType.Compare_stages, writeState514);
        queryState.addListener(ValriTec2.StageType.CompareErase_stages, comparePartitionStage);
        queryState.addListener(ValriTec2.StageType.CompareErase_stages, twsStartTransactionStage);
        queryState.addListener(ValriTec2.StageType.CompareErase_stages, writeState513);
        queryState.addListener(ValriTec2.StageType.CompareErase_stages, twsWriteStateStage1);
        queryState.addListener(ValriTec2.StageType.CompareErase_stages, eraseFlashStage);
        queryState.addListener(ValriTec2.StageType.CompareErase_stages, writeState514);
        queryState.addListener(ValriTec2.StageType.CompareErase_stages, twsWriteStateStage2);
        // Comparison skips: Erase_stages drops the Tws transaction start, the four state writes
        // and the flash erase; Client_Erase_stages only the three Tws stages; All_stages those six
        // plus writeStageForRace and twsWriteFlashStage, 8 in all, so completedCount rises by 9
        // and 6 of the 14 stages still queued remain.
        comparePartitionStage.addListener(ValriTec2.StageType.Erase_stages, twsStartTransactionStage);
        comparePartitionStage.addListener(ValriTec2.StageType.Erase_stages, writeState513);
        comparePartitionStage.addListener(ValriTec2.StageType.Erase_stages, twsWriteStateStage1);
        comparePartitionStage.addListener(ValriTec2.StageType.Erase_stages, eraseFlashStage);
        comparePartitionStage.addListener(ValriTec2.StageType.Erase_stages, writeState514);
        comparePartitionStage.addListener(ValriTec2.StageType.Erase_stages, twsWriteStateStage2);
        comparePartitionStage.addListener(ValriTec2.StageType.Client_Erase_stages, twsStartTransactionStage);
        comparePartitionStage.addListener(ValriTec2.StageType.Client_Erase_stages, twsWriteStateStage1);
        comparePartitionStage.addListener(ValriTec2.StageType.Client_Erase_stages, twsWriteStateStage2);
        comparePartitionStage.addListener(ValriTec2.StageType.All_stages, twsStartTransactionStage);
        comparePartitionStage.addListener(ValriTec2.StageType.All_stages, writeState513);
        comparePartitionStage.addListener(ValriTec2.StageType.All_stages, twsWriteStateStage1);
        comparePartitionStage.addListener(ValriTec2.StageType.All_stages, eraseFlashStage);
        comparePartitionStage.addListener(ValriTec2.StageType.All_stages, writeState514);
        comparePartitionStage.addListener(ValriTec2.StageType.All_stages, twsWriteStateStage2);
        comparePartitionStage.addListener(ValriTec2.StageType.All_stages, writeStageForRace);
        comparePartitionStage.addListener(ValriTec2.StageType.All_stages, twsWriteFlashStage);
        // Sinlge_StateUpdate_stages drops writeState512, writeState513 and writeState514.
        comparePartitionStage.addListener(ValriTec2.StageType.Sinlge_StateUpdate_stages, writeState512);
        comparePartitionStage.addListener(ValriTec2.StageType.Sinlge_StateUpdate_stages, writeState513);
        comparePartitionStage.addListener(ValriTec2.StageType.Sinlge_StateUpdate_stages, writeState514);
        // Run order; checkIntegrityStage, writeState515 and queryState2 are in no skip list.
        this.stagesQueue.offer(queryState);
        this.stagesQueue.offer(comparePartitionStage);
        this.stagesQueue.offer(writeState512);
        this.stagesQueue.offer(twsStartTransactionStage);
        this.stagesQueue.offer(writeState513);
        this.stagesQueue.offer(twsWriteStateStage1);
        this.stagesQueue.offer(eraseFlashStage);
        this.stagesQueue.offer(writeState514);
        this.stagesQueue.offer(twsWriteStateStage2);
        this.stagesQueue.offer(writeStageForRace);
        this.stagesQueue.offer(twsWriteFlashStage);
        this.stagesQueue.offer(checkIntegrityStage);
        this.stagesQueue.offer(writeState515);
        this.stagesQueue.offer(checkIntegrityStage2);
        this.stagesQueue.offer(twsWriteStateStage3);
        this.stagesQueue.offer(queryState2);
        this.startPollStageQueue();
    }

    @Override
    public final void setIndex(final int txInterval) {
        this.txInterval = txInterval;
    }

    public final void initWithPlatform(final LorvevelLinker platform) {
        // Also creates appListeners, so the constructor must call this before anything notifies
        // them.
        this.platform = platform;
        this.appListeners = new LinkedList<FotaEvents>();
    }

    public final void stopReconnectCheck() {
        // Cancels both the timer and its task under stateLock.
        this.logger.d(logTag, "function = stopCheckAgentReconnectTimerTask()");
        try {
            if (this.stateLock.tryLock() || this.stateLock.tryLock(5000L, TimeUnit.MILLISECONDS)) {
                if (this.reconnectTimer != null) {
                    this.reconnectTimer.cancel();
                    this.reconnectTimer = null;
                }
                if (this.reconnectTask != null) {
                    this.reconnectTask.cancel();
                    this.reconnectTask = null;
                }
            }
        } catch (Exception ex) {
            this.logger.e(ex);
        } finally {
            if (this.stateLock.isHeldByCurrentThread()) this.stateLock.unlock();
        }
    }

    @Override
    public final int getCount() {
        return this.deviceState;
    }

    public void initHosts() {
        // The agent session comes from the device's own address; the partner address is the last
        // entry in getLeAudioAddresses that differs from it, ignoring case.
        final String[] addresses = this.platform.getLeAudioAddresses();
        this.localAddress = this.deviceInfo.getAddress();
        this.agentHost = this.platform.getSession(this.localAddress);
        if (this.agentHost != null) {
            this.agentHost.addConnectionListener(logTag, this.agentConnectionListener);
            this.agentHost.addPacketListener(logTag, this.agentPacketListener);
        }
        for (int n = 0; n < addresses.length; ++n) {
            if (!addresses[n].equalsIgnoreCase(this.localAddress)) {
                this.partnerAddress = addresses[n];
            }
        }
        // partnerHost gets no listeners here; connectLeaPartnerDevice attaches them.
        this.partnerHost = this.platform.getSession(this.partnerAddress);
        // From here on, sends go to the agent session.
        this.currentHost = this.agentHost;
    }

    public final void stopPingTimer() {
        // Also stops the current stage, so every caller halts the active stage as well.
        this.logger.d(logTag, "function = stopPingTimerTask()");
        try {
            if (this.stateLock.tryLock() || this.stateLock.tryLock(5000L, TimeUnit.MILLISECONDS)) {
                if (this.currentStage != null) {
                    this.currentStage.stop();
                }
                if (this.pingTimer != null) {
                    this.pingTimer.cancel();
                    this.pingTimer = null;
                    this.currentHost.touch("LorvevelFOTA");
                }
                if (this.pingTask != null) {
                    this.pingTask.cancel();
                    this.pingTask = null;
                }
                // The wake lock may already have timed out, so release runs only while it is held.
                if (this.wakeLock != null) {
                    this.logger.d(logTag, "release WakeLock");
                    if (this.wakeLock.isHeld()) {
                        this.wakeLock.release();
                    }
                    this.wakeLock = null;
                }
            }
        } catch (Exception ex) {
            this.logger.e(ex);
        } finally {
            if (this.stateLock.isHeldByCurrentThread()) this.stateLock.unlock();
        }
    }

    @Override
    public final void setVerified(final boolean longPacketMode) {
        this.longPacketMode = longPacketMode;
    }

    public final void initLists() {
        // Created after initHost; appListeners comes from initWithPlatform.
        this.statusListeners = new LinkedList<FotaEvents>();
        this.stateListeners = new LinkedList<StateListener>();
    }

    public final void stopRespTimer() {
        // Cancels both timers that can fire a RetryTask, under queryLock.
        try {
            if (this.queryLock.tryLock() || this.queryLock.tryLock(3000L, TimeUnit.MILLISECONDS)) {
                if (this.retryTimer != null) {
                    this.retryTimer.cancel();
                    this.retryTimer = null;
                    this.logger.d(logTag, "timer = cancel mTimerForRetryTask");
                }
                if (this.respTimer != null) {
                    this.respTimer.cancel();
                    this.respTimer = null;
                    this.logger.d(logTag, "timer = cancel mTimerForRspTimeout");
                }
            }
        } catch (Exception ex) {
            this.logger.e(ex);
        } finally {
            if (this.queryLock.isHeldByCurrentThread()) this.queryLock.unlock();
        }
    }

    @Override
    public final InputStream getResponseStream() {
        return this.partnerStream;
    }

    public final boolean handleCancelCmd(final int raceId, final byte[] data, final int raceType) {
        // Device cancel: type 90 and id 7171, with sender, recipient and reason in bytes 6, 7 and
        // 8.
        if (raceType == 90 && raceId == 7171) {
            final byte sender = data[6];
            final byte recipient = data[7];
            final byte reason = data[8];
            final String dataStr = String.format("sender:%02X; recipient:%02X; reason:%02X", sender, recipient, reason);
            this.logger.d(logTag, "notify = Device Cancel FOTA, race_id = 0x" + ByteUtils.toHexShort((short) raceId) + ", race_type = 0x" + ByteUtils.toHexByte((byte) raceType) + ", variable = " + dataStr);
            this.setVersion(dataStr);
            // Replies with type 91 and payload {0}, stops the stage and clears the queue, then
            // sends type 93 echoing the three bytes.
            final BasePacket response = new BasePacket((byte) 91, 7171, new byte[]{0});
            this.currentHost.sendPacket(response.encodeDefault());
            if (this.currentStage != null) {
                this.currentStage.stop();
            }
            this.stagesQueue.clear();
            final BasePacket notification = new BasePacket((byte) 93, 7171, new byte[]{sender, recipient, reason});
            this.currentHost.sendPacket(notification.encodeDefault());
            // map the device's cancel reason to an error code
            FotaStatus2 fotaStatus;
            // Reasons 0 to 4 each have their own status, e.g. 2 gives
            // Device_Cancelled_FOTA_TIMEOUT; any other byte, e.g. 9, gives
            // FotaCanceled_ByDevice_UnKnownReason.
            switch (reason) {
                case 0:
                    fotaStatus = FotaStatus2.DEVICE_CANCELLED;
                    break;
                case 1:
                    fotaStatus = FotaStatus2.Device_Cancelled_FOTA_FAIL;
                    break;
                case 2:
                    fotaStatus = FotaStatus2.Device_Cancelled_FOTA_TIMEOUT;
                    break;
                case 3:
                    fotaStatus = FotaStatus2.Device_Cancelled_PartnerLoss;
                    break;
                case 4:
                    fotaStatus = FotaStatus2.Device_Cancelled_FOTA_NOT_ALLOWED;
                    break;
                default:
                    fotaStatus = FotaStatus2.FotaCanceled_ByDevice_UnKnownReason;
                    break;
            }
            this.setStatus(fotaStatus);
            return true;
        }
        return false;
    }

    public void switchHost(final Role role) {
        try {
            // Points sends at one of the two sessions; if queryLock cannot be had within 3 s it
            // does nothing.
            if (!this.queryLock.tryLock() && !this.queryLock.tryLock(3000L, TimeUnit.MILLISECONDS)) {
                return;
            }
            this.logger.d(logTag, "function = switchHost, variable = " + role.toString());
            if (role == Role.AGENT) {
                this.currentHost = this.agentHost;
            } else {
                // Any role other than AGENT or PARTNER leaves currentHost as it is.
                if (role != Role.PARTNER) {
                    return;
                }
                this.currentHost = this.partnerHost;
            }
        } catch (Exception ex) {
            this.logger.e(ex);
        } finally {
            if (this.queryLock.isHeldByCurrentThread()) this.queryLock.unlock();
        }
    }

    @Override
    public final int getChecksum() {
        // Returns batteryThreshold.
        this.logger.d(logTag, "function = getBatteryThrd()");
        this.logger.d(logTag, "variable = mBatteryThrd: " + this.batteryThreshold);
        return this.batteryThreshold;
    }

    @Override
    public final void waitForDisconnect() {
        // A fresh latch per call, so a countdown that came before the call does not end the wait;
        // the call returns after at most 15 s, with no sign of which happened.
        this.disconnectLatch = new CountDownLatch(1);
        try {
            this.disconnectLatch.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller.
            this.logger.e(e);
            Thread.currentThread().interrupt();
        }
    }

    public final boolean handleRhoDone(final int raceId, final byte[] data, final int raceType) {
        // RHO done: type 90 and id 2304.
        if (raceType == 90 && raceId == 2304) {
            // Bytes 6 and 7 hold a little-endian signed module number that must be 20, as with
            // data[6] = 0x14 and data[7] = 0.
            if (ByteUtils.toSignedShort(data[7], data[6]) != 20) {
                this.logger.d(logTag, "state = module is not 20");
                return false;
            }
            final byte result = data[8];
            final byte agentChannel = data[9];
            this.logger.d(logTag, "notify = RhoDone, race_id = 0x" + ByteUtils.toHexShort((short) raceId) + ", race_type = 0x" + ByteUtils.toHexByte((byte) raceType) + ", variable = result: " + ByteUtils.toHexByte(result) + "; agentChannel: " + ByteUtils.toHexByte(agentChannel));
            // Only result 0 counts; a non-zero result returns false and the packet goes on to
            // normal handling.
            if (result == 0) {
                this.disconnectLatch.countDown();
                this.notifyReady();
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean isComplete() {
        // Returns agentIsRight.
        return this.agentIsRight;
    }

    public final void notifyAgentIsRight(final boolean agentIsRight) {
        // Sends the side to the app listeners as an enabled change.
        this.logger.d(logTag, "function = notifyAgentIsRight(" + agentIsRight + ")");
        for (final FotaEvents l : this.appListeners) {
            if (l != null) {
                l.onEnabledChanged(agentIsRight);
            }
        }
    }

    @Override
    public final void setCommand(final byte agentRaceFlag) {
        this.agentRaceFlag = agentRaceFlag;
    }

    public final void notifyCompleted(final String message) {
        // Sends the message to the app listeners as a version message; the run-end path passes
        // "Completed:" plus the last stage name.
        this.logger.d(logTag, "function = notifyAppListenerCompleted(" + message + ")");
        for (final FotaEvents l : this.appListeners) {
            if (l != null) {
                l.onVersionReceived(message);
            }
        }
    }

    @Override
    public final void setAck(final byte actingFlag) {
        this.actingFlag = actingFlag;
    }

    /**
     * Empty hook called on each host initialization, before the reconnect count is bumped.
     */
    public void onInitialized() {
    }

    /**
     * One-shot check 3000 ms after a host initializes: if currentHost is connected, the role
     * switch is treated as over and AgentReconnect is emitted; otherwise nothing happens.
     */
    public class AgentReconnectTask extends TimerTask {
        @Override
        public final void run() {
            FotaManager2.this.logger.d(logTag, "function = CheckAgentReconnect()");
            if (FotaManager2.this.currentHost.isConnected()) {
                FotaManager2.this.isDoingRoleSwitch = false;
                FotaManager2.this.notifyStateChanged(FotaEvent.AgentReconnect);
            }
        }
    }

    // Polls the long-packet command queue once the configured delay has elapsed, then retries.
    public class LongPacketTimer extends Thread {
        /**
         * Volatile so a flag set by advance on another thread is seen by the loop.
         */
        public volatile boolean stopped = false;

        /**
         * Sets only the flag and does not call Thread.interrupt, so a sleep is not cut short; the
         * loop notices within one 2 ms tick.
         */
        @Override
        public final void interrupt() {
            FotaManager2.this.logger.d(logTag, "timer = LongPacketTimer: interrupt()");
            this.stopped = true;
        }

        @Override
        public final void run() {
            // Thread.run does nothing here, as the thread was built without a Runnable.
            super.run();
            FotaManager2.this.logger.d(logTag, "timer = LongPacketTimer: run()");
            // waitedMs becomes the long-packet delay once the wait is over; elapsedMs counts 2 ms
            // ticks.
            int waitedMs = 0;
            int elapsedMs = 0;
            String message;
            // Each tick checks stop, connection and stage. With the default 3500 ms delay the wait
            // takes 1750 ticks, after which at most one poll happens and the loop leaves.
            while (true) {
                if (!this.stopped) {
                    try {
                        Thread.sleep(2L);
                    } catch (Exception ex) {
                        FotaManager2.this.logger.e(ex);
                    }
                    if (this.stopped) {
                        message = "timer = LongPacketTimer: return";
                        break;
                    }
                    if (!FotaManager2.this.currentHost.isConnected()) {
                        message = "timer = LongPacketTimer: disconnected";
                        break;
                    }
                    final ValriTec2 stage = FotaManager2.this.currentStage;
                    if (stage == null) {
                        message = "timer = LongPacketTimer: mCurrentStage is null ";
                        break;
                    }
                    // A stage timeout of 0 or less skips both the wait and the send; waitedMs
                    // stays 0.
                    if (stage.getTimeoutMs() > 0) {
                        if (elapsedMs < getLongPacketDelayOf(FotaManager2.this)) {
                            elapsedMs += 2;
                            continue;
                        }
                        waitedMs = getLongPacketDelayOf(FotaManager2.this);
                        // Free reply slots: roleMode 1 with 0 replies waiting gives 1 and a poll,
                        // with 1 waiting gives 0 and no poll.
                        final int nextPacketCount = getRoleModeOf(FotaManager2.this) - FotaManager2.this.currentStage.getWaitingRespCount();
                        if (!FotaManager2.this.currentStage.isCmdQueueEmpty() && nextPacketCount > 0) {
                            FotaManager2.this.logger.d(logTag, "timer = LongPacketTimer next_pkt_cmd_count is " + nextPacketCount);
                            FotaManager2.this.currentStage.pollCmdQueue();
                            FotaManager2.this.logger.d(logTag, "LongPacketTimer: return");
                        }
                    }
                }
                if (!this.stopped) {
                    // If the delay already covers the stage timeout, a retry runs on the main
                    // looper 1000 ms later; otherwise the response timer gets the stage timeout.
                    // With 3500 ms, a 3000 ms stage (or one with timeout 0) retries and a 9000 ms
                    // stage waits for its timer.
                    if (waitedMs >= FotaManager2.this.currentStage.getTimeoutMs()) {
                        FotaManager2.this.logger.d(logTag, "timer = LongPacketTimer: delay 1000 ms to retryAction");
                        new Handler(FotaManager2.this.platform.getAppContext().getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                FotaManager2.retryActionOf(FotaManager2.this);
                            }
                        }, 1000L);
                    } else {
                        FotaManager2.this.logger.d(logTag, "timer = LongPacketTimer: startRspTimer to retry");
                        FotaManager2.this.isTransferring();
                    }
                }
                // The thread always ends after one decision; resetState starts the next one.
                message = "timer = LongPacketTimer: stopped";
                break;
            }
            FotaManager2.this.logger.d(logTag, message);
        }
    }

    /**
     * Runs 2000 ms after cancelFota or an agent stage stop: sets the role to AGENT and, unless
     * stopping, starts the cancel stage with reason 0; the timer reference is cleared either way.
     */
    public class CancelTask extends TimerTask {
        @Override
        public final void run() {
            FotaManager2.this.logger.d(logTag, "function = CancelTask:run()");
            FotaManager2.deviceRole = Role.AGENT;
            if (!FotaManager2.this.isStopping) {
                FotaManager2.this.currentHost.touch("LorvevelFOTA");
                FotaManager2.this.startSendCancelCmd((byte) 0);
            }
            setCancelTimerOf(FotaManager2.this, null);
        }
    }

    /**
     * Fired by retryTimer or respTimer when no reply came in time.
     */
    public class RetryTask extends TimerTask {
        @Override
        public final void run() {
            FotaManager2.this.logger.d(logTag, "function = RetryTask: run()");
            final ValriTec2 stage = FotaManager2.this.currentStage;
            // A stage that completed in the meantime needs no retry.
            if (stage != null && stage.isCompleted()) {
                return;
            }
            final ValriTec2 current = FotaManager2.this.currentStage;
            // A stage whose race id is 7196 is not retried: its timeout moves on to the next
            // queued stage.
            if (current != null && current.getRaceId() == 7196) {
                FotaManager2.this.logger.d(logTag, "state = RACE_FOTA_QUERY_TRANSMIT_INTERVAL timeout; skip it!");
                try {
                    // The skip happens only if currentStage is still that stage under stateLock,
                    // so a reply that advanced it in the meantime wins.
                    if ((FotaManager2.this.stateLock.tryLock() || FotaManager2.this.stateLock.tryLock(5000L, TimeUnit.MILLISECONDS))
                            && FotaManager2.this.currentStage == current) {
                        FotaManager2.this.stopRespTimer();
                        FotaManager2.this.advance();
                        // An empty queue leaves currentStage null and starts nothing.
                        FotaManager2.this.currentStage = FotaManager2.this.stagesQueue.poll();
                        if (FotaManager2.this.currentStage != null) {
                            FotaManager2.this.notifyAppStatus("Started: " + FotaManager2.this.currentStage.getClass().getSimpleName());
                            FotaManager2.this.currentStage.start();
                        }
                    }
                } catch (Exception ex) {
                    FotaManager2.this.logger.e(ex);
                } finally {
                    if (FotaManager2.this.stateLock.isHeldByCurrentThread()) FotaManager2.this.stateLock.unlock();
                }
                return;
            }
            // Commit retries: once commitCounter exceeds 3 the commit fails with COMMIT_FAIL and a
            // reason-2 cancel; otherwise the checks below continue.
            if (FotaManager2.this.isDoingCommit) {
                FotaManager2.this.logger.d(logTag, "state = mIsDoingCommit is true");
                FotaManager2.this.logger.d(logTag, "variable = mCounterForRhoOrCommit: " + FotaManager2.this.commitCounter);
                if (FotaManager2.this.commitCounter > 3) {
                    FotaManager2.this.isDoingCommit = false;
                    final FotaStatus2 status = FotaStatus2.COMMIT_FAIL;
                    FotaManager2.this.setVersion(status.toString());
                    FotaManager2.this.setStatus(status);
                    FotaManager2.sendCancelStatusOf(FotaManager2.this, (byte) 2);
                    return;
                }
            }
            // Role switch: once commitCounter exceeds 3, RHO_FAIL and a reason-2 cancel; otherwise
            // the query restarts through resetAndQuery, never a plain retry.
            if (FotaManager2.this.isDoingRoleSwitch) {
                FotaManager2.this.logger.d(logTag, "state = mIsDoingRoleSwitch is true");
                if (FotaManager2.this.commitCounter > 3) {
                    FotaManager2.this.setVersion("RHO more than 3 times");
                    FotaManager2.this.setStatus(FotaStatus2.RHO_FAIL);
                    FotaManager2.sendCancelStatusOf(FotaManager2.this, (byte) 2);
                } else {
                    restartRoleSwitch(FotaManager2.this);
                }
                return;
            }
            // Ordinary timeouts go to retryAction.
            retryActionOf(FotaManager2.this);
        }
    }
}
