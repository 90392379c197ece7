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

import lorvevel.LorvevelLinker;
import app.packet.BasePacket;
import app.role.Role;
import app.fota.stage.CheckIntegrityRelayStage;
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
import bluetooth.LinkType;
import util.ByteUtils;
import host.Connection;
import host.HostPacketListener;
import host.HostScheduler;
import host.HostStateListener;
import valritec.FotaCancelStage;
import valritec.FotaIntervalStage;
import valritec.ValriTec;
import valritec.ValriTec2;
import valritec.ValriTec2.StageType;
import valritec.FotaStartStage;
import fota.stage.TwsCommitStage;
import fota.stage.TwsCompareStage;
import fota.stage.TwsGetBatteryStage;
import fota.stage.TwsGetEraseStatusExtStage;
import fota.stage.TwsPingStage;
import fota.stage.TwsProgramDiffStorageRelayStage;
import fota.stage.TwsQueryPartitionStage;
import fota.stage.TwsQueryStateStage;
import fota.stage.TwsStartTransactionStage;
import fota.stage.TwsWriteFlashStage;
import fota.stage.TwsWriteStateStage;
import fota.stage.GetVersionStage;
import fota.stage.EraseFlashStage;
import event.AncEventType;
import link.BleLink;
import link.SppLink;
import link.Transport;
import runmode.RunMode;
import fota2.FotaStep;
import fota2.FotaRecoveryStep;
import settings.DisplaySettings;

/**
 * Every stage is built with this instance, and the FotaDevice overrides below are the getters and
 * setters those stages use to read streams and settings and to report results back.
 */
public class FotaRelayManager implements FotaDevice {
    public LorvevelLogger logger;
    /**
     * Also serves as the key under which both connection listeners are added and later removed, so
     * it must stay the same between initConnection, startFota and destroy.
     */
    public static String TAG = "AirohaFotaMgr1568Relay";
    /**
     * Static, so it is shared by all instances; doRelayFota sets it to PARTNER, several paths
     * reset it to AGENT, and notifyProgress passes it as the role in each progress report.
     */
    public static Role currentRole = Role.AGENT;
    public Context context;
    public List<FotaListener> listeners;
    /**
     * Static default of 512 KiB; startFota overwrites it with maxBlocks * 1024, for example 256
     * gives 262144, and the handlers pass it on as the maxBlocks argument of the single and dual
     * start methods.
     */
    public static int blockSize = 512 * 1024;

    public LorvevelLinker linker;
    /**
     * Filled by setPayload from a single-device state response; handleQueriedStates compares it
     * with 529 and 257. It stays at 0xFFFF until the first response.
     */
    public int agentFotaState = 0xFFFF;
    /**
     * agentStateCode and partnerStateCode come from the dual-device state response in
     * setPayloadAndMac and drive the choice in handleTwsQueriedStates and the commit result in
     * notifyDualAction.
     */
    public int agentStateCode = 0xFFFF;
    public int partnerStateCode = 0xFFFF;
    /**
     * Selects the dual-device path over the single one in queryAfterConnected, startCommitProcess,
     * sendPingReq and the cancel packets; cancelFota overwrites it with its argument.
     */
    public boolean relayEnabled = false;

    public DisplaySettings agentConfig = new DisplaySettings();
    public DisplaySettings partnerSettings = new DisplaySettings();

    /**
     * Set through setPaused; when false, handleQueriedStates and notifyDualAction still record the
     * chosen action but do not start any flashing.
     */
    public boolean flashAllowed = true;
    /**
     * Holds the device address, not a file: initConnection and startFota store the transport
     * address here and startFota passes it to linker.isConnected.
     */
    public String filePath;
    public Connection connection;
    public Transport fotaConfig;
    /**
     * Image streams handed to stages through getInputStream and getResponseStream; closeStreams
     * closes both before a file-based start opens new ones, and destroy closes them too.
     */
    public InputStream agentInputStream;
    public InputStream partnerInputStream;

    /**
     * Replaced rather than reused: renewStageQueue and regenStageQueue each install a new
     * ConcurrentLinkedQueue, so code holding the old reference sees a stale queue.
     */
    public Queue<ValriTec2> stageQueue;
    public ValriTec2 currentStage;
    public String agentFilePath;
    public byte[] binaryFile;
    public StageType phase;
    public int txPower = 0xFF;
    public int rxPower = 0xFF;

    public int retryCount;
    public int count;
    public byte statusByte = (byte) 0xFF;
    public byte command = (byte) 0xFF;
    public byte ack = 0x00;
    public boolean sendingFlag = false;
    /**
     * Delay before RetryTask runs when a stage is not complete and has no commands left to send,
     * set in actionAfterStageNotCompleted.
     */
    public int retryDelayMs = 9000;
    /**
     * LongPacketTimerThread counts 2 ms sleeps until this many milliseconds pass before it may
     * send the next queued command, so 3500 ms is 1750 sleeps.
     */
    public int longPacketDelayMs = 3500;
    /**
     * Set through setVerified: true for dual FOTA and false for single FOTA in startFota.
     * isEnabled reports it, and it makes schedule timeouts start LongPacketTimerThread instead of
     * a plain response timer.
     */
    public boolean longPacketMode = false;
    /**
     * Upper limit on commands awaiting a response in long-packet mode: 3 for dual FOTA and 0 for
     * single FOTA, as set in startFota.
     */
    public int longPacketCount = 1;
    public int maxRetries = 10;

    public boolean queryPending = false;
    public boolean cancelRequested = false;
    public boolean doingRoleSwitch = false;
    public boolean doingCommit = false;

    /**
     * Set after a device cancel notification; while true, hostPacketListener clears the commit and
     * role-switch flags and ignores every packet. Each start, query and commit method clears it
     * again.
     */
    public boolean continueFota = false;
    /**
     * Set by startCommitProcess and cleared by both query handlers; onHostInitialized re-queries
     * only if it is set alongside doingCommit, and onHostDisconnected reconnects during a commit
     * only while it is set.
     */
    public boolean commitPending = false;
    /**
     * True while a stage sequence is active; onHostDisconnected reports an abnormal disconnect
     * only when it is set, and onHostInitialized uses it to decide whether to resume with a query.
     */
    public volatile boolean running = false;

    /**
     * dualAction and singleAction record the step underway; they gate progress reporting, stop a
     * repeated StartFota, and tell the query handlers that a state response is a commit result.
     */
    public FotaStep dualAction = FotaStep.UNKNOWN;
    public FotaRecoveryStep singleAction = FotaRecoveryStep.UNKNOWN;

    public byte dualMode = (byte) 0x01;
    public Timer retryTimer;
    public Timer cancelTimer;
    public boolean agentRight;
    public Timer respTimeoutTimer;

    public Timer pingTimer;
    public TimerTask pingTimerTask;
    public PowerManager.WakeLock wakeLock;

    /**
     * Set by setActive and returned by isComplete.
     */
    public boolean agentRightFlag = false;
    public String agentStateText;
    public String partnerStateText;

    /**
     * Copied into the columns field of both settings for dual FOTA in startFota, where
     * startDualFotaFromFiles and startDualFotaFromBytes later read it into ValriTec.batchSize.
     */
    public int retryLimit = 1;

    /**
     * Receives detailed status text, state codes and messages, unlike listeners, which gets
     * progress and outcomes; created in initRelayList from the constructor.
     */
    public LinkedList<FotaEvents> fotaEvents;
    /**
     * Partner image for dual FOTA, as a file path or as bytes in partnerBinaryFile; when the
     * partner image is null, the agent image is used for both devices.
     */
    public String relayFilePath = "";
    public byte[] partnerBinaryFile = null;
    public boolean adaptiveMode = false;

    /**
     * Set by startFota and startSingleCommit and returned by getChecksum.
     */
    public int batteryThreshold = 50;
    /**
     * Guards stage transitions between the packet listener, RetryTask, the ping task and commit
     * start. Callers try it at once, then wait up to lockTimeoutMs, and skip their work if it is
     * still held. sendPingReq instead blocks until it gets it.
     */
    public ReentrantLock stateLock = new ReentrantLock();
    /**
     * Counted down when a successful role-handover notification arrives or the connection drops;
     * waitForDisconnect installs a fresh latch before waiting on it.
     */
    public CountDownLatch disconnectLatch = new CountDownLatch(1);
    public final int lockTimeoutMs = 5000;
    /**
     * Thread started by resetState and stopped by advance; at most one is kept in this field at a
     * time.
     */
    public LongPacketTimerThread longPacketTimer;
    /**
     * Guards retryTimer and respTimeoutTimer with a 3-second wait. Because it is reentrant,
     * startRespTimer can call cancelRespAndRetryTimers while already holding it.
     */
    public ReentrantLock timerLock = new ReentrantLock();
    public final int respLockTimeoutMs = 3000;
    /**
     * Guards longPacketTimer replacement in resetState and its stop in advance.
     */
    public ReentrantLock longPacketLock = new ReentrantLock();

    /**
     * Counts commit attempts: startTwsCommit and startSingleCommit increment it, and startFota and
     * startCommitProcess reset it. RetryTask fails a commit or role switch once it exceeds 3.
     */
    public int actionAfterStageNotCompleted = 0;

    /**
     * stageCount is the queue size when a sequence starts; completedStageCount counts finished
     * stages plus the stages a finished stage caused to be skipped.
     */
    public int stageCount;
    public int completedStageCount;

    /**
     * Runs on a Timer thread when a response timeout (respTimeoutTimer) or a retry delay
     * (retryTimer) expires, and chooses between skipping, failing, re-querying and resending.
     */
    public class RetryTask extends TimerTask {
        @Override
        public final void run() {
            logger.d(TAG, "function = RetryTask: run()");
            // A stage that completed before the timer fired needs no retry.
            if (currentStage != null && currentStage.isCompleted()) {
                return;
            }

            // 7196: RACE_FOTA_QUERY_TRANSMIT_INTERVAL
            if (currentStage != null && currentStage.getRaceId() == 7196) {
                // A timed-out transmit-interval query is skipped rather than retried: timers and
                // long-packet pacing stop and the next queued stage starts.
                try {
                    // The untimed tryLock takes the lock at once if it is free; otherwise the
                    // timed call waits up to 5 s. If both fail, nothing is skipped and the task
                    // ends.
                    if (stateLock.tryLock() || stateLock.tryLock(lockTimeoutMs, TimeUnit.MILLISECONDS)) {
                        ValriTec2 stage = currentStage;
                        // Checked again under the lock because the packet listener may have
                        // completed or replaced this stage between the first check and taking the
                        // lock.
                        if (stage == null || stage.getRaceId() != 7196 || stage.isCompleted()) {
                            return;
                        }
                        logger.d(TAG, "state = RACE_FOTA_QUERY_TRANSMIT_INTERVAL timeout; skip it!");
                        cancelRespAndRetryTimers();
                        advance();

                        currentStage = stageQueue.poll();
                        if (currentStage != null) {
                            notifyStageStarted("Started: " + currentStage.getClass().getSimpleName());
                            currentStage.start();
                        }
                    }
                } catch (Exception e) {
                    logger.e(e);
                } finally {
                    if (stateLock.isHeldByCurrentThread()) stateLock.unlock();
                }
                return;
            }

            if (doingCommit) {
                logger.d(TAG, "state = mIsDoingCommit is true");
                logger.d(TAG, "variable = mCounterForRhoOrCommit: " + actionAfterStageNotCompleted);
                // After more than 3 commit attempts the commit is failed and a cancel packet with
                // 2 is sent; with 3 or fewer it falls through and, with no role switch underway,
                // resends through retryAction.
                if (actionAfterStageNotCompleted > 3) {
                    doingCommit = false;
                    setVersion(FotaStatus2.COMMIT_FAIL.toString());
                    setStatus(FotaStatus2.COMMIT_FAIL);
                    sendCancelCmd((byte) 2);
                    return;
                }
            }

            // During a role switch, up to 3 timeouts lead to a fresh state query after 100 ms
            // instead of a resend; a further one fails with RHO_FAIL.
            if (doingRoleSwitch) {
                logger.d(TAG, "state = mIsDoingRoleSwitch is true");
                if (actionAfterStageNotCompleted > 3) {
                    setVersion("RHO more than 3 times");
                    setStatus(FotaStatus2.RHO_FAIL);
                    sendCancelCmd((byte) 2);
                    return;
                } else {
                    queryAfterDelay();
                }
            } else {
                retryAction();
            }
        }
    }

    /**
     * Scheduled two seconds after cancelFota. If cancelFota deferred the cancel because a role
     * switch was underway (cancelRequested), nothing is sent here and onHostInitialized sends it
     * after the reconnect.
     */
    public class CancelTask extends TimerTask {
        @Override
        public final void run() {
            logger.d(TAG, "function = CancelTask:run()");
            currentRole = Role.AGENT; // default
            if (!cancelRequested) {
                connection.cancelSchedule("LorvevelFOTA");
                startSendCancelCmd((byte) 0);
            }
            // Dropping the reference lets cancelFota and the packet listener see that no cancel is
            // pending.
            cancelTimer = null;
        }
    }

    /**
     * Scheduled every 9 seconds by startPingTimerTask; each run replaces the stage queue with one
     * ping stage.
     */
    public class PingTask extends TimerTask {
        public PingTask() {
            super();
        }

        @Override
        public final void run() {
            sendPingReq();
        }
    }

    /**
     * A stage's share of the 0..100 progress scale: start is where it begins and span is how far
     * it can move; start -1 means the stage reports no progress.
     */
    public class ProgressRange {
        public int start;
        public int span;

        public ProgressRange(int start, int span) {
            this.start = start;
            this.span = span;
        }
    }

    /**
     * The event list is created before anything else so that later calls that walk fotaEvents find
     * it.
     */
    public FotaRelayManager(LorvevelLinker linker, Transport fotaConfig) {
        listeners = Collections.synchronizedList(new ArrayList<FotaListener>());
        logger = LorvevelLogger.getInstance();
        this.context = linker.getAppContext();
        initRelayList(linker);

        this.linker = linker;
        this.fotaConfig = fotaConfig;

        String address = this.fotaConfig.getAddress();
        // Attaches both listeners to an existing session for this address; if there is none,
        // startFota attaches them when it connects.
        initConnection(address);
    }

    public final void initConnection(String address) {
        this.filePath = address;

        // getSession may return null when no session exists yet, in which case connection stays
        // null until startFota connects.
        connection = this.linker.getSession(address);
        if (connection != null) {
            connection.addHostStateListener(TAG, connectionListener);
            connection.addHostPacketListener(TAG, hostPacketListener);
        }
    }

    @Override
    public final ReentrantLock getLock() {
        return stateLock;
    }

    @Override
    public final int getProgress() {
        return lockTimeoutMs;
    }

    @Override
    public final Connection getConnection() {
        return connection;
    }

    @Override
    public final StageType getPhase() {
        return phase;
    }

    @Override
    public final void setPhase(StageType phase) {
        this.phase = phase;
    }

    /**
     * Reports long-packet mode; setErrorCode and onHostScheduleTimeout branch on it.
     */
    @Override
    public final boolean isEnabled() {
        return longPacketMode;
    }

    /**
     * Reports whether startFota was called for dual FOTA with adaptive mode on.
     */
    @Override
    public final boolean isReady() {
        return adaptiveMode;
    }

    @Override
    public final void writeBuffer(byte[] version) {
        // Decodes the partner's status bytes as ASCII and forwards them with the partner role id.
        partnerStateText = ByteUtils.bytesToAscii(version);

        for (FotaEvents fotaEvent : fotaEvents) {
            if (fotaEvent != null)
                fotaEvent.onStatusText(Role.PARTNER.getId(), partnerStateText);
        }
    }

    /**
     * Handles a single-device state response and goes on to decide the next step.
     */
    @Override
    public final void setPayload(byte[] payload) {
        String agentState = ByteUtils.stateToString(payload);
        logger.d("", "fota_step = agent state: " + agentState);
        notifyRelayDeviceState(Role.AGENT.getId(), agentState, ByteUtils.bytesToU16(payload[1], payload[0]));

        // Little-endian 16-bit decode: byte 0 is the low byte and byte 1 the high byte, so {0x11,
        // 0x02} gives 0x0211, which is 529.
        agentFotaState = (payload[0] & 0xFF) | ((payload[1] & 0xFF) << 8);

        handleQueriedStates();
    }

    /**
     * Decides the single-device next step from agentFotaState, one second later on the main
     * looper.
     */
    public final void handleQueriedStates() {
        logger.d(TAG, "function = handleQueriedStates()");
        logger.d(TAG, "state = historyState: " + agentFotaState);
        // Both flags are cleared before the decision; the later paths set running again through
        // startPingTimerTask or startPollStageQueue when they start work.
        running = false;

        commitPending = false;
        // Copied into a local so the delayed runnable uses this response's state even if another
        // response overwrites the field within the second.
        int state = agentFotaState;

        Handler mainHandler = new Handler(linker.getAppContext().getMainLooper());
        Runnable myRunnable = new Runnable(){
            @Override
            public void run(){
                // At 529 the transfer counts as finished: keep-alive pings start and listeners get
                // onTransferCompleted.
                if (state == 529) {
                    startPingTimerTask();

                    for (FotaListener listener : listeners) {
                        if (listener != null)
                            listener.onTransferCompleted();
                    }
                }
                else {
                    logger.d(TAG, "state = mActingSingleAction: " + singleAction);
                    logger.d(TAG, "state = mIsDoingCommit: " + doingCommit);
                    // A FOTA is already underway for this device, so a repeated state response
                    // does not start a second one.
                    if (FotaRecoveryStep.StartFota == singleAction) {
                        return;
                    }

                    // During a commit this query reports the result: 257 means the commit
                    // succeeded, and any other value is COMMIT_FAIL. The image source is cleared
                    // either way.
                    if (doingCommit) {
                        running = false;
                        doingCommit = false;

                        agentFilePath = null;
                        binaryFile = null;

                        singleAction = FotaRecoveryStep.UNKNOWN;
                        logger.d(TAG, "state = mActingSingleAction: " + singleAction);
                        if (state == 257) {
                            notifyCommitDone();
                        } else {
                            notifyError(FotaStatus2.COMMIT_FAIL);
                        }
                        return;
                    }
                    // Marked as started before the flash check, so a later response is ignored
                    // even when flashing is paused.
                    singleAction = FotaRecoveryStep.StartFota;
                    if (!flashAllowed) {
                        logger.d(TAG, "state = mIsFlashOperationAllowed: " + flashAllowed);
                        return;
                    }

                    // The file path wins over an in-memory image when both are set.
                    if (agentFilePath != null) {
                        startSingleFotaFromFile(agentFilePath, agentConfig, blockSize);
                    }
                    else if (binaryFile != null) {
                        startSingleFotaFromBytes(binaryFile, agentConfig, blockSize);
                    }
                    else {
                        logger.d(TAG,"state = Both mFilePath and mBinayFile are null");
                    }
                }
            }
        };
        mainHandler.postDelayed(myRunnable, 1000);
    }

    /**
     * Maps the two state codes to the next dual-device action through notifyDualAction.
     */
    public final void handleTwsQueriedStates() {
        logger.d(TAG,"function = handleTwsQueriedStates()");
        logger.d(TAG,"state = mAgentFotaState: " + agentStateCode);
        logger.d(TAG,"state = mPartnerFotaState: " + partnerStateCode);

        running = false;
        commitPending = false;
        // Both devices at 785 with a FOTA underway leads to a commit; only the agent at 785 leads
        // to a role switch with running kept true; any other combination asks for StartFota, which
        // notifyDualAction ignores while StartFota is already underway and treats as a commit
        // result while a TwsCommit is underway.
        if (agentStateCode == 785) {
            if (partnerStateCode == 785) {
                // run commit
                if (dualAction == FotaStep.StartFota) {
                    notifyDualAction(FotaStep.TwsCommit);
                    return;
                }
            } else {
                // continue to do RHO
                if (dualAction == FotaStep.StartFota) {
                    running = true;
                    notifyDualAction(FotaStep.RoleSwitch);
                    return;
                }
            }
            notifyDualAction(FotaStep.StartFota);
        } else {
            notifyDualAction(FotaStep.StartFota);
        }
    }

    @Override
    public final void recordResult(byte dual, int batteryLevelState) {
        logger.d(TAG,"function = notifyBatteryStatus(" + ByteUtils.byteToHex(dual) + "; " + batteryLevelState + ")");
        for (FotaEvents fotaEvent : fotaEvents) {
            if (fotaEvent != null)
                fotaEvent.onStatusCode(dual, batteryLevelState);
        }
    }

    /**
     * In long-packet mode the interval the device reports replaces the global command delay before
     * it is forwarded to the event listeners.
     */
    @Override
    public final void setErrorCode(byte dualPart, short interval) {
        logger.d(TAG, String.format(Locale.US, "function = notifyTransmitInterval(%02X, %d)", dualPart, interval));
        if (isEnabled()) {
            ValriTec.setDelayMs(interval);
        }

        for (FotaEvents fotaEvent : fotaEvents) {
            if (fotaEvent != null)
                fotaEvent.onShortStatus(dualPart, interval);
        }
    }

    @Override
    public final void setPaused(boolean allowed) {
        flashAllowed = allowed;
    }

    @Override
    public final void setVersion(String message) {
        logger.d("", "fota_step = Error, error = " + message);

        for (FotaEvents fotaEvent : fotaEvents) {
            if (fotaEvent != null)
                fotaEvent.onErrorMessage(message);
        }
    }

    public final void addListener(FotaListener listener) {
        // A listener that is already registered is not added a second time.
        if (listeners.contains(listener)==false) {
            listeners.add(listener);
        }
    }

    @Override
    public final boolean isComplete() {
        return agentRightFlag;
    }

    /**
     * Records the flag and forwards it. During a role switch, a value different from agentRight is
     * taken to mean the handover happened, so the role switch ends and onRhoCompleted is sent
     * first.
     */
    @Override
    public final void setActive(boolean active) {
        agentRightFlag = active;
        if (doingRoleSwitch && agentRight != active) {
            doingRoleSwitch = false;
            notifyRoleSwitchReady();
        }

        notifyAgentIsRight(active);
    }

    @Override
    public final void setPayloadAndMac(byte[] agentState, byte[] partnerState) {
        String agnetMsg = ByteUtils.dualStateToString(agentState);
        logger.d(TAG, "RACE_FOTA_DUAL_DEVICES_QUERY_STATE agent state: " + agnetMsg);
        notifyRelayDeviceState(Role.AGENT.getId(), agnetMsg, ByteUtils.bytesToU16(agentState[1], agentState[0]));

        String partnerMsg = ByteUtils.dualStateToString(partnerState);
        logger.d(TAG, "RACE_FOTA_DUAL_DEVICES_QUERY_STATE partner state: " + partnerMsg);
        notifyRelayDeviceState(Role.PARTNER.getId(), partnerMsg, ByteUtils.bytesToU16(partnerState[1], partnerState[0]));

        // Same little-endian decode as setPayload, done once for each device.
        agentStateCode = (agentState[0] & 0xff) | ((agentState[1] & 0xFF) << 8);
        partnerStateCode = (partnerState[0] & 0xff) | ((partnerState[1] & 0xFF) << 8);

        handleTwsQueriedStates();
    }

    @Override
    public final int getTotalSize() {
        return count;
    }

    @Override
    public final void setTimeout(int count) {
        this.count = count;
    }

    @Override
    public final int getCount() {
        return retryCount;
    }

    @Override
    public final void setRetryCount(int count) {
        retryCount = count;
    }

    @Override
    public final byte getStatusByte() {
        return statusByte;
    }

    @Override
    public final void setCommand(byte command) {
        statusByte = command;
    }

    /**
     * Arms the response timer with the current stage's own timeout; returns false and arms nothing
     * when no stage is active.
     */
    @Override
    public final boolean isTransferring() {
        if (currentStage != null) {
            startRespTimer(currentStage.getTimeoutMs());
            return true;
        }
        return false;
    }

    /**
     * Stops the long-packet pacing thread. The thread's interrupt override only sets a flag, so
     * the thread ends at its next 2 ms check rather than at once.
     */
    @Override
    public final void advance() {
        try {
            if (longPacketLock.tryLock() || longPacketLock.tryLock(lockTimeoutMs, TimeUnit.MILLISECONDS)) {
                if (longPacketTimer != null && longPacketTimer.isAlive()) {
                    longPacketTimer.interrupt();
                    longPacketTimer = null;
                    logger.d(TAG, "mTimerForLongPacket = null");
                }
            }
        } catch(Exception e) {
            logger.e(e);
        } finally {
            if (longPacketLock.isHeldByCurrentThread()) longPacketLock.unlock();
        }
    }

    @Override
    public final int getPartnerStartAddress() {
        return txPower;
    }

    @Override
    public final void setProgress(int progress) {
        txPower = progress;
    }

    @Override
    public final int getIndex() {
        return rxPower;
    }

    @Override
    public final void setIndex(int index) {
        this.rxPower = index;
    }

    @Override
    public final void setAck(byte value) {
        ack = value;
    }

    @Override
    public final void setStatus(FotaStatus2 status) {
        logger.d(TAG,"function = notifyErrorCode");

        notifyError(status);
    }

    @Override
    public final int getBufferSize() {
        return longPacketCount;
    }

    @Override
    public final int getChecksum() {
        logger.d(TAG,"function = getBatteryThrd()");
        logger.d(TAG,"variable = mBatteryThrd: " + batteryThreshold);
        return batteryThreshold;
    }

    @Override
    public final void setOption(Role currentRole) {
        FotaRelayManager.currentRole = currentRole;
    }

    @Override
    public final DisplaySettings getPayload() {
        return partnerSettings;
    }

    @Override
    public final DisplaySettings getSegment() {
        return agentConfig;
    }

    /**
     * Packet layout used here: race id from bytes 4 and 5 (low byte first), type at byte 1, a
     * module value in bytes 6 and 7 that must be 20, the result at byte 8 and the agent channel at
     * byte 9.
     */
    public final boolean handleRhoDone(int raceId, byte[] payload, int opcode) {
        boolean result = false;
        // 2304: role handover done notification
        if (opcode == 90 && raceId == 2304) {
            if (ByteUtils.bytesToShort(payload[7], payload[6]) != 20) {
                logger.d(TAG,"state = module is not 20");
                return false;
            }

            byte agentChannel = payload[9];
            byte result1 = payload[8];
            logger.d(TAG,"notify = RhoDone"
                    + ", race_id = 0x" + ByteUtils.shortToHex((short)raceId)
                    + ", race_type = 0x" + ByteUtils.byteToHex((byte)opcode)
                    + ", variable = result: " + ByteUtils.byteToHex(result1)
                    + "; agentChannel: " + ByteUtils.byteToHex(agentChannel));
            // Only result 0 counts as a handover; it releases a waitForDisconnect caller and
            // notifies onRhoCompleted. Any other result returns false, so the packet is handled as
            // an ordinary one.
            if (0 == result1) {
                result = true;
                disconnectLatch.countDown();
                notifyRoleSwitchReady();
            }
        }

        return result;
    }

    @Override
    public final void waitForDisconnect() {
        // A new latch is installed before waiting, so countdowns from earlier events do not
        // release this wait; it returns after a countdown or after 15 seconds.
        disconnectLatch = new CountDownLatch(1);
        try {
            disconnectLatch.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            logger.e(e);
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Stops the timers and removes this engine's listeners from the connection.
     */
    public final void destroy() {
        logger.d(TAG, "function = destroy()");
        stopPingTimerTask();
        running = false;
        cancelRespAndRetryTimers();
        advance();
        // Streams are closed before the listeners are removed, after all timers and pacing have
        // stopped.
        closeStreams();
        if (connection != null) {
            connection.removeHostStateListener(TAG);
            connection.removeHostPacketListener(TAG);
        }
    }

    private void closeStreams() {
        Streams.close(agentInputStream);
        Streams.close(partnerInputStream);
    }

    /**
     * Handles a device-initiated cancel: it acknowledges the packet, stops all queued stages,
     * echoes the three payload bytes back and reports a status chosen from the reason byte.
     */
    public final boolean handleDeviceCancel(int raceId, byte[] payload, int opcode) {
        boolean result = false;
        // 7171: device cancel notification
        if (opcode == 90 && raceId == 7171) {
            // Bytes 6, 7 and 8 of the notification are echoed unchanged in the type-93 packet
            // below.
            byte total_count = payload[6];
            byte current_index = payload[7];
            byte reason = payload[8];

            String versionMessage
                    = String.format("sender:%02X; recipient:%02X; reason:%02X"
                    , total_count, current_index, reason);
            logger.d(TAG, "notify = Device Cancel FOTA"
                            + ", race_id = 0x" + ByteUtils.shortToHex((short) raceId)
                            + ", race_type = 0x" + ByteUtils.byteToHex((byte) opcode)
                            + ", variable = " + versionMessage);
            setVersion(versionMessage);

            // ack
            byte resv = 0x00;
            // The acknowledgement uses type 91 with the same race id and a single zero byte.
            BasePacket ackPkt = new BasePacket((byte) 91, 7171, new byte[]{resv});
            connection.sendData(ackPkt.getRaw());

            if (currentStage != null) {
                currentStage.stop();
            }
            stageQueue.clear();

            BasePacket cancelCmd = new BasePacket((byte) 93, 7171,
                    new byte[]{total_count, current_index, reason});
            connection.sendData(cancelCmd.getRaw());

            FotaStatus2 errorCode;
            // Reason bytes 0 to 4 map to specific statuses; any other value, for example 9, gives
            // FotaCanceled_ByDevice_UnKnownReason.
            switch (reason) {
                case 1:
                    errorCode = FotaStatus2.Device_Cancelled_FOTA_FAIL;
                    break;

                case 2:
                    errorCode = FotaStatus2.Device_Cancelled_FOTA_TIMEOUT;
                    break;

                case 3:
                    errorCode = FotaStatus2.Device_Cancelled_PartnerLoss;
                    break;

                case 4:
                    errorCode = FotaStatus2.Device_Cancelled_FOTA_NOT_ALLOWED;
                    break;

                case 0:
                    errorCode = FotaStatus2.DEVICE_CANCELLED;
                    break;

                default:
                    errorCode = FotaStatus2.FotaCanceled_ByDevice_UnKnownReason;
                    break;
            }

            setStatus(errorCode);
            result = true;
        }

        return result;
    }

    /**
     * Handles every packet from the connection. It returns false when it ignores the packet or
     * ends in cancelFota and true when it consumed it, and it also returns true when the lock
     * cannot be taken or an exception is thrown.
     */
    public HostPacketListener hostPacketListener = new HostPacketListener() {
        @Override
        public boolean onHostPacketReceived(byte[] packet) {
            try {
                if (stateLock.tryLock() || stateLock.tryLock(lockTimeoutMs, TimeUnit.MILLISECONDS)) {
                    // After a device cancel every packet is ignored until a start or query method
                    // clears continueFota.
                    if (continueFota) {
                        doingCommit = false;
                        doingRoleSwitch = false;
                        return false;
                    }

                    // Race id is read little-endian from bytes 4 and 5 and the packet type from
                    // byte 1, the same offsets handleRhoDone and handleDeviceCancel read.
                    int raceId = ByteUtils.bytesToU16(packet[5], packet[4]);
                    int opcode = packet[1];
                    if (handleRhoDone(raceId, packet, opcode)) {
                        logger.d(TAG,"state = RHO Done");

                        cancelRespAndRetryTimers();
                        advance();

                        // An expected handover leads to a fresh state query after 100 ms; a
                        // handover nobody asked for stops the update with UNEXPECTED_RHO and a
                        // cancel.
                        if (doingRoleSwitch) {
                            doingRoleSwitch = false;

                            logger.d(TAG,"state = continue FOTA");
                            queryAfterDelay();
                            return true;
                        } else {
                            logger.e(TAG,"error = unexpected RHO; stop FOTA!");

                            doingCommit = false;
                            doingRoleSwitch = false;

                            setVersion("unexpected RHO");
                            setStatus(FotaStatus2.UNEXPECTED_RHO);

                            // A pending delayed cancel is dropped here because cancelFota below
                            // schedules its own.
                            if (cancelTimer != null) {
                                cancelTimer.cancel();
                                cancelTimer = null;
                                logger.d(TAG, "state = cancel mTimerSendCancelCmd");
                            }

                            setVersion("Stopped unfinished FOTA stages");
                            connection.cancelSchedule("LorvevelFOTA");

                            if (!cancelRequested) {
                                cancelFota(relayEnabled);
                                return false;
                            }
                        }
                    } else if (BasePacket.isEncrypted()
                            && (packet[0] & 0x10) == 0x00) {
                        // skip packets whose 0x10 flag is clear while encryption is on
                    } else if(handleDeviceCancel(raceId, packet, opcode)) { // Device Cancel 处理
                        // From here on every later packet is ignored, and the timers and scheduled
                        // commands are stopped so nothing retries the cancelled stage.
                        continueFota = true;
                        doingCommit = false;
                        doingRoleSwitch = false;

                        cancelRespAndRetryTimers();
                        advance();

                        connection.cancelSchedule("LorvevelFOTA");
                        return true;
                    }
                    else if (currentStage == null) {
                        logger.d(TAG,"state = mCurrentStage is null");
                    }
                    else {
                        // Only responses the current stage expects reach it; others fall through
                        // and the method returns false.
                        boolean match = currentStage.isExpectedResp(raceId, opcode);
                        if (match) {
                            boolean ok = currentStage.handleResp(raceId, packet, opcode);
                            // A false result from handleResp is treated as a duplicate response:
                            // it is ignored without touching the timers.
                            if (!ok) {
                                logger.d(TAG, "state = may receive duplicate response; just skip it");
                                return true;
                            }

                            // A stage that stopped itself ends the whole update: timers stop, any
                            // delayed cancel is replaced, and cancelFota runs unless a cancel is
                            // already deferred.
                            if (currentStage.isStopped()) {
                                logger.d(TAG, "state = " + currentStage.getClass().getSimpleName() + " isStopped");
                                cancelRespAndRetryTimers();
                                advance();

                                if (cancelTimer != null) {
                                    cancelTimer.cancel();
                                    cancelTimer = null;
                                    logger.d(TAG, "state = cancel mTimerSendCancelCmd");
                                }

                                setVersion("Stopped unfinished FOTA stages");
                                connection.cancelSchedule("LorvevelFOTA");

                                if (!cancelRequested) {
                                    cancelFota(relayEnabled);
                                }
                                return true;
                            }

                            cancelRespAndRetryTimers();

                            currentStage.isRespStatusSuccess();
                            // A stage error stops the stage, reports its error code, sends a
                            // cancel packet with 1 and empties the queue, so no further stage
                            // starts.
                            if (currentStage.isErrorOccurred()) {
                                logger.d(TAG, "state = mCurrentStage isErrorOccurred");
                                advance();
                                currentStage.stop();

                                setVersion(currentStage.getErrorCode().toString());
                                setStatus(currentStage.getErrorCode());
                                connection.cancelSchedule("LorvevelFOTA");
                                sendCancelCmd((byte) 1);

                                stageQueue.clear();
                                return true;
                            }

                            int progress = currentStage.getCompletedTaskCount();
                            int total = currentStage.getTotalTaskCount();
                            // Progress is reported for every accepted response, not only when a
                            // stage completes.
                            notifyProgress(currentRole, currentStage, progress, total);
                            // On completion, the stages this stage marks as skippable are counted
                            // as done and removed before the next stage is taken.
                            if (currentStage.isCompleted()) {
                                logger.d(TAG, "state = Completed: " + currentStage.getClass().getSimpleName());

                                advance();
                                completedStageCount++;

                                String completedStageName = currentStage.getClass().getSimpleName();

                                StageType skipType = currentStage.getSkipType();
                                logger.d(TAG, "variable = skipType: " + skipType.toString());

                                // For example, if the finished stage lists 5 stages for its skip
                                // type, completedStageCount rises by 6 in total.
                                LinkedList<ValriTec> filteredStages = null;
                                if (skipType != StageType.None) {
                                    filteredStages = currentStage.getListeners(skipType);
                                    if (filteredStages != null) {
                                        completedStageCount += filteredStages.size();
                                    }
                                }

                                // Most skip types rebuild the queue without the listed stages.
                                // All_stages with no listed stages only tells listeners the update
                                // was interrupted and leaves the queue unchanged, and
                                // Sinlge_StateUpdate_stages rebuilds only when stages are listed.
                                switch (skipType) {
                                    case Compare_stages:
                                    case Erase_stages:
                                    case Program_stages:
                                    case CompareErase_stages:
                                    case Client_Erase_stages:
                                    case WritePartnerStateCheckIntegrity_stages:
                                        stageQueue = regenStageQueue(skipType);
                                        break;
                                    case All_stages:
                                        if (filteredStages == null) {
                                            notifyAppListenerInterrupted("Interrupted: all partitions are the same, skip the other stages.");
                                        } else {
                                            stageQueue = regenStageQueue(skipType);
                                        }
                                        break;
                                    case Sinlge_StateUpdate_stages:
                                        if (filteredStages != null) {
                                            stageQueue = regenStageQueue(skipType);
                                        }
                                    default:
                                        break;
                                }

                                // An empty queue means the sequence finished: FotaEvents get a
                                // completion message and running is cleared.
                                currentStage = stageQueue.poll();
                                if (currentStage != null) {
                                    notifyStageStarted("Started: " + currentStage.getClass().getSimpleName());
                                    currentStage.start();
                                } else {
                                    notifyAppListenerCompleted("Completed:" + completedStageName);
                                    running = false;
                                }

                                connection.cancelSchedule("LorvevelFOTA");
                                return true;
                            } else {
                                // An incomplete stage either sends its next command, waits for
                                // more responses, or arms a retry, as decided in
                                // actionAfterStageNotCompleted.
                                actionAfterStageNotCompleted(opcode);
                                return true;
                            }
                        }
                    }
                    return false;
                }
            }
            catch (Exception e) {
                logger.e(e);
            }
            finally {
                if (stateLock.isHeldByCurrentThread()) stateLock.unlock();
            }
            // Reached when the lock cannot be taken within 5 s or an exception was caught; the
            // packet is still reported as handled.
            return true;
        }

        // In long-packet mode a schedule timeout starts a new pacing thread; otherwise it arms the
        // stage's response timer.
        @Override
        public void onHostScheduleTimeout(HostScheduler.ScheduleEntry scheduleEntry) {
            if (currentStage != null) {
                if (isEnabled()) {
                    resetState();
                }
                else {
                    isTransferring();
                }
            }
        }
    };

    /**
     * Reacts to connection lifecycle events, mainly to resume with a state query after the
     * reconnect that follows a role switch or commit.
     */
    public HostStateListener connectionListener = new HostStateListener() {
        @Override
        public void onHostInitialized() {
            logger.d(TAG, "function = onHostInitialized()");
            // Runs before any resume logic and does nothing in this class.
            onInitialized();

            // A cancel deferred during a role switch is sent now, after the reconnect; otherwise a
            // commit in progress with commitPending set, a role switch, or a running sequence is
            // resumed with a state query after 100 ms.
            if (cancelRequested) {
                startSendCancelCmd((byte) 0);
                cancelRequested = false;
                doingRoleSwitch = false;
                running = false;
                return;
            }
            else if ((commitPending && doingCommit) || doingRoleSwitch || running) {
                // onRhoCompleted is sent only for a role switch, before the query starts.
                if (doingRoleSwitch) {
                    notifyRoleSwitchReady();
                }
                queryAfterDelay();
            }

            // Cleared on every path that is not a deferred cancel, so a role switch counts as
            // finished once the link is initialized again.
            doingRoleSwitch = false;
        }

        @Override
        public void onHostConnected() {
            logger.d(TAG, "function = onHostConnected()");
            // The connection is put in H4 mode before init is called.
            connection.setMode(AncEventType.AncEventKind.H4);
            connection.init();
        }

        // Releases a waitForDisconnect caller, stops pings, timers and pacing, and drops the
        // queued stages before deciding whether to reconnect.
        @Override
        public void onHostDisconnected() {
            logger.d(TAG, "function = onHostDisconnected()");
            disconnectLatch.countDown();
            stopPingTimerTask();
            cancelRespAndRetryTimers();
            advance();

            if (stageQueue != null) {
                logger.d(TAG, "state = clear mStagesQueue");
                stageQueue.clear();
                currentStage = null;
            }

            logger.d(TAG, "variable = mIsDoingRoleSwitch: " + doingRoleSwitch);
            logger.d(TAG, "variable = mIsDoingCommit: " + doingCommit);
            // During a commit listeners get onCompleted, and the link reconnects only while
            // commitPending is still set.
            if (doingCommit) {
                notifyRhoNeeded();
                if  (!commitPending) {
                    running = false;
                    return;
                }
            }
            else if (doingRoleSwitch) {
                // During a role switch listeners get onRhoNotification and the link reconnects.
                notifyRho();
            }
            else {
                // Outside a commit or role switch there is no reconnect; if a sequence was
                // running, encryption is turned off and the drop is reported as
                // ABNORMALLY_DISCONNECTED.
                if (running) {
                    running = false;
                    BasePacket.setEncrypted(false);
                    notifyAbnormalDisconnect();
                }
                return;
            }

            connection.reconnect();
        }

        @Override
        public void onHostWaitingConnectable() {

        }

        @Override
        public void onHostError(int error) {
            logger.d(TAG, "function = onHostError(" + error + ")");
            running = false;
            setVersion("Connection Error: " + error);
        }
    };

    /**
     * Sends one keep-alive ping by replacing the stage queue with a single ping stage, after
     * checking the link and the ping counter.
     */
    public final void sendPingReq() {
        logger.d(TAG, "function = sendPingReq()");
        if (connection.isConnected() == false) {
            logger.d(TAG, "error = Device is disconnected, so stop the ping task");
            stopPingTimerTask();
            return;
        }

        // The counter is reset in startPingTimerTask; once a call returns more than 3, pinging
        // stops with PING_FAIL and the logged no-response count is one less, so the fourth call
        // logs 3.
        int pingCount = TwsPingStage.nextCounter();
        if (pingCount > 3) {
            logger.d(TAG, "error = the No Resp Count of Ping: " + (pingCount - 1) + " is out of limit");
            stopPingTimerTask();
            setStatus(FotaStatus2.PING_FAIL);
        } else {
            // Unlike the other lock users this call blocks until it gets the lock.
            stateLock.lock();
            try {
                if (currentStage != null) {
                    currentStage.stop();
                }
                renewStageQueue();
                // Relay mode pings with 0x01 and single mode with 0x00.
                if (relayEnabled) {
                    stageQueue.offer(new TwsPingStage(this, (byte) 0x01));
                } else {
                    stageQueue.offer(new TwsPingStage(this, (byte) 0x00));
                }
                startPollStageQueue();
            } finally {
                stateLock.unlock();
            }
        }
    }

    /**
     * Starts keep-alive pinging after the transfer: it stops any previous ping timer, resets the
     * ping counter, holds a partial wake lock for at most 10 minutes, and pings every 9 seconds
     * starting 9 seconds from now.
     */
    public final void startPingTimerTask() {
        logger.d(TAG, "function = startPingTimerTask()");

        try {
            if (stateLock.tryLock() || stateLock.tryLock(lockTimeoutMs, TimeUnit.MILLISECONDS)) {
                stopPingTimerTask();

                // Set so that a disconnect while pinging counts as an abnormal disconnect in
                // onHostDisconnected.
                running = true;

                TwsPingStage.resetCounter();
                pingTimer = new Timer();
                pingTimerTask = new PingTask();

                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyApp::MyWakelockTag");
                wakeLock.acquire(10 * 60 * 1000L /*10 minutes*/);
                logger.d(TAG, "acquire WakeLock");
                pingTimer.scheduleAtFixedRate(pingTimerTask, 9000, 9000);
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (stateLock.isHeldByCurrentThread()) stateLock.unlock();
        }
    }

    /**
     * Also stops the current stage, which is the ping stage while pinging; the connection's
     * scheduled commands are cancelled only when a ping timer existed.
     */
    public final void stopPingTimerTask() {
        logger.d(TAG, "function = stopPingTimerTask()");
        try {
            if (stateLock.tryLock() || stateLock.tryLock(lockTimeoutMs, TimeUnit.MILLISECONDS)) {
                if (currentStage != null) {
                    currentStage.stop();
                }

                if (pingTimer != null) {
                    pingTimer.cancel();
                    pingTimer = null;
                    connection.cancelSchedule("LorvevelFOTA");
                }

                if (pingTimerTask != null) {
                    pingTimerTask.cancel();
                    pingTimerTask = null;
                }

                if (wakeLock != null) {
                    logger.d(TAG, "release WakeLock");
                    if (wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                    wakeLock = null;
                }
            }
        } catch(Exception e) {
            logger.e(e);
        } finally {
            if (stateLock.isHeldByCurrentThread()) stateLock.unlock();
        }
    }

    /**
     * Paces command sending in long-packet mode for one cycle: it waits longPacketDelayMs in 2 ms
     * steps, sends the next queued command if fewer than longPacketCount are still awaiting
     * responses, then arms either a retry or a response timer and ends.
     */
    public class LongPacketTimerThread extends Thread {
        /**
         * Set by the interrupt override instead of the thread's own interrupt status, so the
         * sleeps are never cut short and the loop notices the request within about 2 ms.
         */
        public volatile boolean interruptRequested = false;

        @Override
        public final void interrupt() {
            logger.d(TAG,"timer = LongPacketTimer: interrupt()");
            this.interruptRequested = true;
        }

        @Override
        public final void run() {
            super.run();
            logger.d(TAG,"timer = LongPacketTimer: run()");
            int elapsedMs = 0;
            int spanMs = 0;
            // The loop repeats only through the continue while waiting; once the wait is over, the
            // code after the inner block runs once and the thread returns.
            while(true) {
                if (!interruptRequested) {
                    try {
                        Thread.sleep(2);
                    } catch (Exception e) {
                        logger.e(e);
                    }
                    if (interruptRequested) {
                        logger.d(TAG,"timer = LongPacketTimer: return");
                        return;
                    }
                    // The thread also ends quietly if the link drops or no stage is active.
                    if (!connection.isConnected()) {
                        logger.d(TAG,"timer = LongPacketTimer: disconnected");
                        return;
                    }
                    if (currentStage == null) {
                        logger.d(TAG,"timer = LongPacketTimer: mCurrentStage is null ");
                        return;
                    }
                    // A stage timeout of 0 or less skips the wait and sends nothing; elapsedMs
                    // stays 0, which meets the timeout, so a retry is posted.
                    if (currentStage.getTimeoutMs() > 0) {
                        if (spanMs < longPacketDelayMs) {
                            spanMs += 2;
                            continue;
                        }
                        elapsedMs += longPacketDelayMs;
                        // For example, with longPacketCount 3 and 1 response outstanding, 2 more
                        // commands may be sent, so one queued command is sent now.
                        int next_pkt_cmd_count = longPacketCount - currentStage.getWaitingRespCount();
                        if (currentStage.isCmdQueueEmpty() == false && next_pkt_cmd_count > 0) {
                            logger.d(TAG,"timer = LongPacketTimer next_pkt_cmd_count is " + next_pkt_cmd_count);
                            currentStage.pollCmdQueue();
                            logger.d(TAG,"LongPacketTimer: return");
                        }
                    }
                }

                if (interruptRequested) {
                    logger.d(TAG,"timer = LongPacketTimer: stopped");
                    return;
                }

                // elapsedMs is 0 or 3500 at this point; when it reaches the stage timeout,
                // retryAction runs on the main looper one second later, and otherwise the normal
                // response timer takes over.
                if (elapsedMs >= currentStage.getTimeoutMs()) {
                    logger.d(TAG,"timer = LongPacketTimer: delay 1000 ms to retryAction");

                    Handler mainHandler = new Handler(linker.getAppContext().getMainLooper());
                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            retryAction();
                        }
                    };
                    mainHandler.postDelayed(myRunnable, 1000);
                }
                else {
                    logger.d(TAG,"timer = LongPacketTimer: startRspTimer to retry");
                    isTransferring();
                }

                logger.d(TAG,"timer = LongPacketTimer: stopped");
                return;
            }
        }
    }

    /**
     * Converts a stage's task counts into an overall 0..100 figure and sends it to listeners.
     */
    public final void notifyProgress(Role role, ValriTec2 stage, int completedTaskCount, int totalTaskCount) {
        ProgressRange progressRange = getProgressRange(stage);
        // Stages without a range, and erase stages when there are 20 erase tasks or fewer, report
        // nothing.
        if (progressRange.start < 0) {
            return;
        }

        float percent = 0.0f;
        if (stage instanceof EraseFlashStage) {
            // Counts tasks finished in earlier passes as done. For example, with eraseTaskCount 100,
            // totalTaskCount 40 and 10 completed: (10 + 60) / 100 = 0.70.
            percent = (completedTaskCount + (ValriTec.eraseTaskCount - totalTaskCount)) / (float)ValriTec.eraseTaskCount;
        } else if (stage instanceof TwsWriteFlashStage) {
            // Same carry-over as for erase: tasks from earlier passes over the write work count as
            // done.
            percent = (completedTaskCount + (ValriTec.reserved2 - totalTaskCount)) / (float)ValriTec.reserved2;
        } else if (stage instanceof TwsProgramDiffStorageRelayStage) {
            percent = (completedTaskCount + (ValriTec.diffStorageTaskCount - totalTaskCount)) / (float)ValriTec.diffStorageTaskCount;
        } else {
            // Other stages use their own counts, for example 3 of 4 gives 0.75 of their span.
            percent = completedTaskCount  / (float)totalTaskCount;
        }

        // Truncated to an int: with start 30, span 69 and percent 0.5 the result is 64 (30 +
        // 34.5).
        int currentProgress = (int)(progressRange.start + percent * progressRange.span);
        logger.d(TAG, "state = over-all progress: " + currentProgress + "; " + stage.getClass().getSimpleName());

        // Progress is always computed and logged but reaches listeners only while dualAction is
        // StartFota or TwsCommit, or while the single action is StartFota.
        if (dualAction == FotaStep.StartFota || dualAction == FotaStep.TwsCommit
                || singleAction == FotaRecoveryStep.StartFota) {
            for (FotaListener listener : listeners) {
                if (listener != null)
                    listener.onProgressChanged(currentProgress, role);
            }
        }
    }

    public final ProgressRange getProgressRange(ValriTec2 stage) {
        int start = -1;
        int span = 0;

        // The relay diff-storage stage used by doRelayFota owns the whole 0..99 range by itself.
        if (stage instanceof TwsProgramDiffStorageRelayStage) {
            start = 0;
            span = 99;
        } else {
            int percentage = 0;
            // Splits 0..99 between erase and write by their task counts. With eraseTaskCount 300 and
            // reserved2 700 this gives 30: erase maps to 0..30, write to 30..99, and check
            // integrity to 99..100. With eraseTaskCount 20 or less the percentage is 0, erase stages
            // keep start -1 and report nothing, and write takes the whole 0..99.
            if (ValriTec.eraseTaskCount > 20) {
                percentage = (int)((float)ValriTec.eraseTaskCount
                        / (ValriTec.eraseTaskCount + (float)ValriTec.reserved2 )
                        * 100);
            }

            if (stage instanceof EraseFlashStage) {
                if (ValriTec.eraseTaskCount > 20) {
                    start = 0;
                    span = percentage;
                }
            } else if (stage instanceof TwsWriteFlashStage) {
                start = percentage;
                span = 99 - percentage;
            } else if (stage instanceof CheckIntegrityStage) {
                // Integrity checking fills the last point from 99 to 100.
                start = 99;
                span = 1;
            } else if (stage instanceof EraseStage) {
                if (ValriTec.eraseTaskCount > 20) {
                    start = 0;
                    span = percentage;
                }
            } else if (stage instanceof WriteStage) {
                start = percentage;
                span = 99 - percentage;
            }
        }

        // Any stage type not listed keeps start -1 and is not reported.
        return new ProgressRange(start, span);
    }

    public final void addRelayListener(FotaEvents listener) {
        fotaEvents.add(listener);
    }

    /**
     * Also stores the linker, before the constructor stores it again.
     */
    public final void initRelayList(LorvevelLinker linker) {
        this.linker = linker;
        this.fotaEvents = new LinkedList<>();
    }

    @Override
    public final InputStream getInputStream() {
        return agentInputStream;
    }

    @Override
    public final InputStream getResponseStream() {
        return partnerInputStream;
    }

    /**
     * Main entry point: resets the per-run flags, fills both settings objects for dual or single
     * mode, then either queries the connected device at once or connects and lets
     * connectionListener resume after initialization.
     */
    public final void startFota(int batteryThrd, boolean isDualFota, boolean relayEnabled, boolean isAdaptiveMode, int maxBlocks) {
        logger.d(TAG, "function = start()");
        partnerSettings.width = batteryThrd;
        agentConfig.width = batteryThrd;
        batteryThreshold = batteryThrd;
        // The commit-attempt counter and both recorded actions start from scratch, so an earlier
        // run does not block the new one.
        actionAfterStageNotCompleted = 0;
        dualAction = FotaStep.UNKNOWN;
        singleAction = FotaRecoveryStep.UNKNOWN;
        blockSize = maxBlocks * 1024;
        this.relayEnabled = relayEnabled;

        cancelRequested = false;
        doingCommit = false;
        doingRoleSwitch = false;
        continueFota = false;
        commitPending = false;

        // Encryption is switched off before the first packets of the new run.
        BasePacket.setEncrypted(false);

        // Adaptive mode is only possible for dual FOTA; single FOTA leaves it false.
        adaptiveMode = false;
        if (isDualFota) {
            agentConfig.columns = retryLimit;
            partnerSettings.columns = retryLimit;

            RunMode runMode;
            // Dual mode uses a 200 ms command delay (stored in height, which the dual start
            // methods pass to setDelayMs), long packets with up to 3 outstanding, and an adaptive
            // or background run mode.
            if (isAdaptiveMode) {
                adaptiveMode = true;
                runMode = RunMode.Adaptive;
            } else {
                runMode = RunMode.Background;
            }
            agentConfig.theme = runMode;
            partnerSettings.theme = runMode;

            partnerSettings.height = 200;
            agentConfig.height = 200;

            setVerified(true);
            setLongPacketCount(3);
            applyTransmitInterval(200);

        } else {
            // Single mode uses active run mode, no command delay and no long-packet pacing.
            agentConfig.columns = 2;
            partnerSettings.columns = 2;

            agentConfig.theme = RunMode.Active;
            agentConfig.height = 0;

            partnerSettings.theme = RunMode.Active;
            partnerSettings.height = 0;

            setVerified(false);
            setLongPacketCount(0);
            applyTransmitInterval(0);
        }

        // A new queue is made before running is set so any leftover stages from a prior run are
        // not resumed.
        renewStageQueue();

        running = true;
        // queryAfterConnected begins with the battery, version and state queries for the current
        // mode.
        if (linker.isConnected(filePath)) {
            queryAfterConnected();
        }
        else {
            HashMap<String, HostStateListener> cb = new HashMap<String, HostStateListener>();
            cb.put(TAG, connectionListener);

            this.filePath = this.fotaConfig.getAddress();
            // The transport is cast to BleLink or SppLink according to its link type, so the two
            // must agree.
            connection = (this.fotaConfig.getLinkType() == LinkType.GATT_LE) ?
                    linker.connectBle((BleLink) this.fotaConfig, cb) :
                    linker.connectSpp((SppLink) this.fotaConfig, cb);
            // Listeners are added again after connecting, in addition to the map passed to the
            // connect call.
            if (connection != null) {
                connection.addHostStateListener(TAG, connectionListener);
                connection.addHostPacketListener(TAG, hostPacketListener);
            }
        }
    }

    public final void applyTransmitInterval(int interval) {
        ValriTec.setDelayMs(interval);
    }

    @Override
    public final void setVerified(boolean value) {
        longPacketMode = value;
    }

    public final void setLongPacketCount(int count) {
        longPacketCount = count;
    }

    /**
     * Builds the single-device sequence: inquiry, start, interval, erase status, comparison,
     * transaction, state writes, erase, program, integrity check, apply-state write and a final
     * state query.
     */
    public final void startResumableEraseProgramFotaV2() {
        logger.d(TAG,"function = startResumableEraseProgramFotaV2StorageExt()");
        renewStageQueue();
        stageQueue.offer(new InquiryValriTec(this));
        stageQueue.offer(new FotaStartStage(this, false));
        stageQueue.offer(new FotaIntervalStage(this, (byte) 0));
        ValriTec getStatus = new EraseStatusStage(this);
        ValriTec comparePartition = new ComparePartitionStage(this);
        WriteStateStage startWriteState = new WriteStateStage(this, 512);
        EraseStage eraseFlash = new EraseStage(this);
        WriteStateStage endEraseState = new WriteStateStage(this, 513);
        WriteStateStage checkIntegrityState = new WriteStateStage(this, 528);
        WriteStage programFlash = new WriteStage(this);
        CheckIntegrityStage programState = new CheckIntegrityStage(this, (byte) 0x00);
        // 529 is the same state value handleQueriedStates treats as a finished transfer.
        WriteStateStage applyImageState = new WriteStateStage(this, 529);
        QueryStateStage getFotaState = new QueryStateStage(this);

        // These listener lists name the stages removed when a stage finishes with that skip type;
        // for example, CompareErase_stages from the erase status stage removes the comparison, the
        // 512 state write and the erase, so the transaction stage runs next, followed by the 513
        // state write.
        getStatus.addListener(StageType.Compare_stages, comparePartition);
        getStatus.addListener(StageType.CompareErase_stages, comparePartition);
        getStatus.addListener(StageType.CompareErase_stages, startWriteState);
        getStatus.addListener(StageType.CompareErase_stages, eraseFlash);
        comparePartition.addListener(StageType.Erase_stages, startWriteState);
        comparePartition.addListener(StageType.Erase_stages, eraseFlash);
        comparePartition.addListener(StageType.All_stages, startWriteState);
        comparePartition.addListener(StageType.All_stages, eraseFlash);
        comparePartition.addListener(StageType.All_stages, endEraseState);
        comparePartition.addListener(StageType.All_stages, checkIntegrityState);
        comparePartition.addListener(StageType.All_stages, programFlash);

        // Queue order is the run order; removed stages are taken out without changing the order of
        // the rest.
        stageQueue.offer(getStatus);
        stageQueue.offer(comparePartition);
        stageQueue.offer(new StartTransactionStage(this));
        stageQueue.offer(startWriteState);
        stageQueue.offer(eraseFlash);
        stageQueue.offer(endEraseState);
        stageQueue.offer(checkIntegrityState);
        stageQueue.offer(programFlash);
        stageQueue.offer(programState);
        stageQueue.offer(applyImageState);
        stageQueue.offer(getFotaState);
        // Starts the first stage at once, which is the inquiry stage.
        startPollStageQueue();
    }

    /**
     * Builds the dual-device sequence, pairing each agent state write with a partner one around a
     * shared erase, partner programming, per-device integrity checks and a final dual state query.
     */
    public final void startTwsResumableEraseFota() {
        logger.d(TAG,"function = startTwsResumableEraseFotaV2StorageExt()");
        renewStageQueue();

        // The partition query, start and interval stages run before the erase status check and
        // cannot be skipped by it.
        stageQueue.offer(new TwsQueryPartitionStage(this));
        stageQueue.offer(new FotaStartStage(this, true));
        stageQueue.offer(new FotaIntervalStage(this, (byte) 0));

        ValriTec getStatus = new TwsGetEraseStatusExtStage(this);
        ValriTec comparePartition = new TwsCompareStage(this);
        StartTransactionStage startTransaction = new StartTransactionStage(this);
        TwsStartTransactionStage twsStartTransaction = new TwsStartTransactionStage(this);
        WriteStateStage agentStartEraseState = new WriteStateStage(this, 768);
        TwsWriteStateStage partnerStartEraseState = new TwsWriteStateStage(this, 768);
        EraseFlashStage eraseFlash = new EraseFlashStage(this);
        WriteStateStage agentEndEraseState = new WriteStateStage(this, 769);
        TwsWriteStateStage partnerEndEraseState = new TwsWriteStateStage(this, 769);
        WriteStateStage agentCheckIntegrityState = new WriteStateStage(this, 784);
        TwsWriteFlashStage partnerProgramFlash = new TwsWriteFlashStage(this);
        ValriTec agentCheckIntegrity = new CheckIntegrityStage(this, (byte) 0x00);
        WriteStateStage agentAppliedState = new WriteStateStage(this, 785);
        ValriTec partnerCheckIntegrity = new CheckIntegrityStage(this, (byte) 0x01);
        TwsWriteStateStage partnerAppliedState = new TwsWriteStateStage(this, 785);
        TwsQueryStateStage twsGetFotaState = new TwsQueryStateStage(this);

        // If the agent integrity check finishes with WritePartnerStateCheckIntegrity_stages, the
        // partner's integrity check and its 785 state write are dropped.
        agentCheckIntegrity.addListener(StageType.WritePartnerStateCheckIntegrity_stages, partnerCheckIntegrity);
        agentCheckIntegrity.addListener(StageType.WritePartnerStateCheckIntegrity_stages, partnerAppliedState);
        partnerCheckIntegrity.addListener(StageType.WritePartnerStateCheckIntegrity_stages, partnerAppliedState);

        // Compare_stages from the erase status stage drops the comparison, the single transaction
        // and the agent 768 and 769 state writes, leaving the dual transaction and the partner
        // stages.
        getStatus.addListener(StageType.Compare_stages, comparePartition);
        getStatus.addListener(StageType.Compare_stages, startTransaction);
        getStatus.addListener(StageType.Compare_stages, agentStartEraseState);
        getStatus.addListener(StageType.Compare_stages, agentEndEraseState);
        getStatus.addListener(StageType.CompareErase_stages, comparePartition);
        getStatus.addListener(StageType.CompareErase_stages, twsStartTransaction);
        getStatus.addListener(StageType.CompareErase_stages, agentStartEraseState);
        getStatus.addListener(StageType.CompareErase_stages, partnerStartEraseState);
        getStatus.addListener(StageType.CompareErase_stages, eraseFlash);
        getStatus.addListener(StageType.CompareErase_stages, agentEndEraseState);
        getStatus.addListener(StageType.CompareErase_stages, partnerEndEraseState);

        comparePartition.addListener(StageType.Erase_stages, twsStartTransaction);
        comparePartition.addListener(StageType.Erase_stages, agentStartEraseState);
        comparePartition.addListener(StageType.Erase_stages, partnerStartEraseState);
        comparePartition.addListener(StageType.Erase_stages, eraseFlash);
        comparePartition.addListener(StageType.Erase_stages, agentEndEraseState);
        comparePartition.addListener(StageType.Erase_stages, partnerEndEraseState);

        comparePartition.addListener(StageType.Client_Erase_stages, twsStartTransaction);
        comparePartition.addListener(StageType.Client_Erase_stages, partnerStartEraseState);
        comparePartition.addListener(StageType.Client_Erase_stages, partnerEndEraseState);

        // For example, All_stages from the comparison removes 8 stages, so the run continues with
        // the single transaction, agent integrity check, agent 785 write, partner integrity check,
        // partner 785 write and the final query.
        comparePartition.addListener(StageType.All_stages, twsStartTransaction);
        comparePartition.addListener(StageType.All_stages, agentStartEraseState);
        comparePartition.addListener(StageType.All_stages, partnerStartEraseState);
        comparePartition.addListener(StageType.All_stages, eraseFlash);
        comparePartition.addListener(StageType.All_stages, agentEndEraseState);
        comparePartition.addListener(StageType.All_stages, partnerEndEraseState);
        comparePartition.addListener(StageType.All_stages, agentCheckIntegrityState);
        comparePartition.addListener(StageType.All_stages, partnerProgramFlash);

        // Sinlge_StateUpdate_stages removes only the single transaction and the agent erase state
        // writes.
        comparePartition.addListener(StageType.Sinlge_StateUpdate_stages, startTransaction);
        comparePartition.addListener(StageType.Sinlge_StateUpdate_stages, agentStartEraseState);
        comparePartition.addListener(StageType.Sinlge_StateUpdate_stages, agentEndEraseState);

        // 785 on both devices is what handleTwsQueriedStates needs before it starts the commit.
        stageQueue.offer(getStatus);
        stageQueue.offer(comparePartition);

        stageQueue.offer(startTransaction);
        stageQueue.offer(twsStartTransaction);

        stageQueue.offer(agentStartEraseState);
        stageQueue.offer(partnerStartEraseState);

        stageQueue.offer(eraseFlash);

        stageQueue.offer(agentEndEraseState);
        stageQueue.offer(partnerEndEraseState);

        stageQueue.offer(agentCheckIntegrityState);

        stageQueue.offer(partnerProgramFlash);

        stageQueue.offer(agentCheckIntegrity);
        stageQueue.offer(agentAppliedState);
        stageQueue.offer(partnerCheckIntegrity);
        stageQueue.offer(partnerAppliedState);

        stageQueue.offer(twsGetFotaState);

        startPollStageQueue();
    }

    /**
     * Applies the settings to the global stage parameters, opens the agent and partner image files
     * and starts the dual sequence; an unreadable agent file stops the run with EXCEPTION.
     */
    public final void startDualFotaFromFiles(String agentFilePath, String partnerFilePath, DisplaySettings settings, int maxBlocks) {
        logger.d(TAG,"function = startDualFotaExt(...); Ver:3.10.0.5");
        logger.d(TAG, "variable = agentFilePath: " + agentFilePath);
        logger.d(TAG, "variable = partnerFilePath: " + partnerFilePath);

        // The given settings object replaces partnerSettings and is used as the dual settings from
        // here on.
        this.partnerSettings = settings;
        continueFota = false;
        ValriTec.setDelayMs(settings.height);
        ValriTec.setPollBatchSize(this.partnerSettings.rows);
        ValriTec.batchSize = this.partnerSettings.columns;

        // The global stage settings are applied before the null check, so they change even when
        // the call then throws.
        ValriTec.setMaxBufferSize(maxBlocks);
        if (agentFilePath == null) {
            throw new IllegalArgumentException("file path null");
        }

        closeStreams();
        try {
            agentInputStream = new FileInputStream(new File(agentFilePath));
        } catch (Exception e) {
            logger.e(e);
            setVersion(e.getMessage());
            setStatus(FotaStatus2.EXCEPTION);
            running = false;
            return;
        }

        try {
            // With no partner path, the agent file is opened a second time so each device gets its
            // own stream.
            if (partnerFilePath != null) {
                partnerInputStream = new FileInputStream(new File(partnerFilePath));
            } else {
                partnerInputStream = new FileInputStream(new File(agentFilePath));
            }
        } catch (FileNotFoundException e) {
            // On a missing partner file the agent stream is closed and only the message is
            // reported; no status is sent and running is left as it is.
            e.printStackTrace();
            Streams.close(agentInputStream);
            setVersion(e.getMessage());
            return;
        }

        startTwsResumableEraseFota();
    }

    /**
     * Same as the file variant but over in-memory images; with no partner image, the agent bytes
     * feed both streams.
     */
    public final void startDualFotaFromBytes(byte[] agentFile, byte[] partnerFile, DisplaySettings settings, int maxBlocks) {
        continueFota = false;
        logger.d(TAG,"function = startDualFotaExt(...); Ver: 3.10.0.5");
        this.partnerSettings = settings;
        ValriTec.setDelayMs(settings.height);
        ValriTec.setPollBatchSize(this.partnerSettings.rows);
        ValriTec.batchSize = this.partnerSettings.columns;

        ValriTec.setMaxBufferSize(maxBlocks);
        if (agentFile == null) {
            throw new IllegalArgumentException("file null");
        }
        agentInputStream = new ByteArrayInputStream(agentFile);
        if (partnerFile != null) {
            partnerInputStream = new ByteArrayInputStream(partnerFile);
        } else {
            partnerInputStream = new ByteArrayInputStream(agentFile);
        }

        startTwsResumableEraseFota();
    }

    /**
     * Runs the partner-side sequence through the agent: a 784 state write, relayed diff-storage
     * programming, a relayed integrity check, the 785 state writes and a dual state query.
     */
    public final void doRelayFota() {
        logger.d(TAG, "function = doRelayFOTA Ver:3.10.0.5");
        logger.d(TAG, "state = relayFilePath:" + relayFilePath);
        renewStageQueue();
        dualAction = FotaStep.StartFota;
        // Progress from here is reported with the partner role.
        currentRole = Role.PARTNER;
        WriteStateStage startFotaOnPartnerState = new WriteStateStage(this, 784);
        TwsProgramDiffStorageRelayStage programFlashForPartner = new TwsProgramDiffStorageRelayStage(this);
        CheckIntegrityStage checkStateForPartner = new CheckIntegrityStage(this, (byte) 0x00);
        WriteStateStage applyImageOnPartnerState = new WriteStateStage(this, 785);
        ValriTec checkStateOnPartnerDevice = new CheckIntegrityRelayStage(this);
        TwsWriteStateStage applyImageOnPartnerState2 = new TwsWriteStateStage(this, 785);
        TwsQueryStateStage twsQueryFotaStateStage = new TwsQueryStateStage(this);
        // If the relayed integrity check finishes with WritePartnerStateCheckIntegrity_stages, the
        // partner 785 write that follows it is dropped.
        checkStateOnPartnerDevice.addListener(StageType.WritePartnerStateCheckIntegrity_stages, applyImageOnPartnerState2);
        stageQueue.offer(startFotaOnPartnerState);
        stageQueue.offer(programFlashForPartner);
        stageQueue.offer(checkStateOnPartnerDevice);
        stageQueue.offer(applyImageOnPartnerState2);
        stageQueue.offer(checkStateForPartner);
        stageQueue.offer(applyImageOnPartnerState);
        stageQueue.offer(twsQueryFotaStateStage);
        startPollStageQueue();
    }

    /**
     * Asks only the agent for its firmware version, with encryption off.
     */
    public final void getSingleFwVersion() {
        continueFota = false;
        logger.d(TAG,"function = getSingleFwVersion()");
        renewStageQueue();

        BasePacket.setEncrypted(false);
        stageQueue.offer(new GetVersionStage(this, Role.AGENT.getId()));
        startPollStageQueue();
    }

    /** Both versions: the agent's, then the one it reports for its partner (role 1). */
    public final void getTwsFwVersion() {
        continueFota = false;
        logger.d(TAG,"function = getTwsFwVersion()");
        renewStageQueue();

        BasePacket.setEncrypted(false);
        stageQueue.offer(new GetVersionStage(this, Role.AGENT.getId()));
        stageQueue.offer(new GetVersionStage(this, Role.PARTNER.getId()));
        startPollStageQueue();
    }

    /**
     * Restarts long-packet pacing: any running pacing thread is stopped first, and the reentrant
     * lock lets advance take it again from inside.
     */
    @Override
    public final void resetState() {
        try {
            if (longPacketLock.tryLock() || longPacketLock.tryLock(lockTimeoutMs, TimeUnit.MILLISECONDS)) {
                advance();

                longPacketTimer = new LongPacketTimerThread();
                longPacketTimer.start();
                logger.d(TAG,"timer = new LongPacketTimer start()");
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (longPacketLock.isHeldByCurrentThread()) longPacketLock.unlock();
        }
    }

    @Override
    public final void appendData(byte[] version) {
        // Decodes the agent's status bytes as ASCII and forwards them with the agent role id.
        agentStateText = ByteUtils.bytesToAscii(version);
        for (FotaEvents fotaEvent : fotaEvents) {
            if (fotaEvent != null)
                fotaEvent.onStatusText(Role.AGENT.getId(), agentStateText);
        }
    }

    /**
     * Resends the current stage's commands after a timeout, or ends the run when the stage is the
     * cancel stage or has reached its retry limit.
     */
    public final void retryAction() {
        logger.d(TAG,"function = retryAction()");
        if (connection.isConnected() == false) {
            logger.d(TAG,"state = device is disconnected");
            return;
        }

        if (currentStage != null) {
            try {
                // A timeout on the cancel stage ends the run as cancelled by the user; no resend
                // happens.
                if (currentStage instanceof FotaCancelStage) {
                    setVersion("FOTA Cancelled by User");
                    setStatus(FotaStatus2.USER_CANCELED);
                    connection.cancelSchedule("LorvevelFOTA");
                    running = false;
                    return;
                }

                // At the limit the run fails with CMD_RETRY_FAIL and a cancel packet with 2 is
                // sent to the device.
                if (currentStage.isRetryUpToLimit()) {
                    setVersion(currentStage.getClass().getSimpleName() + " retry failed");
                    setStatus(FotaStatus2.CMD_RETRY_FAIL);
                    sendCancelCmd((byte) 2);
                    connection.cancelSchedule("LorvevelFOTA");
                    running = false;
                    return;
                }
                else {
                    // Scheduled commands are cancelled before the stage re-queues its commands for
                    // resending.
                    connection.cancelSchedule("LorvevelFOTA");
                    currentStage.prePoolCmdQueue();
                }
            } catch (Exception e) {
                logger.e(e);
            }
        }
        else {
            logger.d(TAG,"state = mCurrentStage is null");
        }
    }

    public final void setRetryLimit(int limit) {
        retryLimit = limit;
    }

    /**
     * Stops both timers that can fire RetryTask; failing to get timerLock within 3 s leaves them
     * running.
     */
    public final void cancelRespAndRetryTimers() {
        try {
            if (timerLock.tryLock() || timerLock.tryLock(respLockTimeoutMs, TimeUnit.MILLISECONDS)) {
                if (retryTimer != null) {
                    retryTimer.cancel();
                    retryTimer = null;
                    logger.d(TAG,"timer = cancel mTimerForRetryTask");
                }
                if (respTimeoutTimer != null) {
                    respTimeoutTimer.cancel();
                    respTimeoutTimer = null;
                    logger.d(TAG,"timer = cancel mTimerForRspTimeout");
                }
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (timerLock.isHeldByCurrentThread()) timerLock.unlock();
        }
    }

    /**
     * Replaces the queue with a single cancel stage that carries the relay flag and the reset
     * byte; packets are processed again because continueFota is cleared.
     */
    public final void startSendCancelCmd(byte reset) {
        logger.d(TAG,"function = startSendCancelCmd()");
        continueFota = false;

        renewStageQueue();
        stageQueue.offer(new FotaCancelStage(this, relayEnabled, reset));
        startPollStageQueue();
    }

    /**
     * Sends a cancel packet directly, without a stage: type 90, race id 7171, payload {7, 3 in
     * relay mode or 1 otherwise, the given byte}.
     */
    public final void sendCancelCmd(byte populate) {
        int longPacketCount = (relayEnabled) ? 3 : 1;
        // Clearing both flags stops RetryTask and the disconnect handler from treating the run as
        // a role switch or commit afterwards.
        doingRoleSwitch = false;
        doingCommit = false;
        BasePacket pkt = new BasePacket((byte) 90, 7171,
                new byte[]{7, (byte) longPacketCount, populate});

        connection.sendData(pkt.getRaw());
    }

    public final void cancel() {
        logger.d(TAG,"function = cancel()");
        stopPingTimerTask();
        cancelFota(relayEnabled);
    }

    /**
     * Ignored during a commit. During a role switch the cancel is marked as deferred; in every
     * other case timers, pacing and queued stages stop and the cancel stage is sent two seconds
     * later by CancelTask.
     */
    public final synchronized void cancelFota(boolean relay) {
        logger.d(TAG,"function = cancelFota(" + relay + ")");
        if (doingCommit) {
            logger.d(TAG, "variable = mIsDoingCommit: " + doingCommit);
            return;
        }

        logger.d("", "fota_step = cancel FOTA");

        if (doingRoleSwitch) {
            cancelRequested = true;
        }

        advance();
        cancelRespAndRetryTimers();

        if (cancelTimer != null) {
            cancelTimer.cancel();
            cancelTimer = null;
            logger.d(TAG, "state = cancel mTimerSendCancelCmd");
        }

        if (currentStage != null) {
            logger.d(TAG,"state = stopping: " + currentStage.getClass().getSimpleName());
            currentStage.stop();
        }

        if (stageQueue != null) {
            stageQueue.clear();
        }

        // The relay flag is set from the argument before CancelTask reads it to build the cancel
        // stage.
        relayEnabled = relay;

        logger.d(TAG, "state = mTimerSendCancelCmd delay 2000ms");
        cancelTimer = new Timer();
        cancelTimer.schedule(new CancelTask(), 2000);
    }

    /**
     * Opens the single-device image file after applying its settings and starts the single
     * sequence; a missing file reports EXCEPTION.
     */
    public final void startSingleFotaFromFile(String filePath, DisplaySettings config, int maxBlocks) {
        continueFota = false;
        logger.d(TAG,"state = startSingleFotaExt Ver: 3.10.0.5");
        // The given settings replace agentConfig.
        agentConfig = config;

        ValriTec.setDelayMs(config.height);
        ValriTec.setPollBatchSize(config.rows);
        ValriTec.setMaxBufferSize(maxBlocks);
        ValriTec.batchSize = config.columns;

        closeStreams();
        try {
            agentInputStream = new FileInputStream(new File(filePath));
        } catch (FileNotFoundException e) {
            logger.e(e);
            setVersion(e.getMessage());
            setStatus(FotaStatus2.EXCEPTION);
            return;
        }

        startResumableEraseProgramFotaV2();
    }

    /**
     * Same as the file variant over an in-memory image; the settings are applied even when a null
     * image then throws.
     */
    public final void startSingleFotaFromBytes(byte[] fotaBinary, DisplaySettings config, int maxBlocks) {
        logger.d(TAG, "state = startSingleFotaExt Ver: 3.10.0.5");
        agentConfig = config;

        ValriTec.setDelayMs(config.height);
        ValriTec.setPollBatchSize(config.rows);
        ValriTec.setMaxBufferSize(maxBlocks);
        ValriTec.batchSize = config.columns;
        if (fotaBinary == null) {
            throw new IllegalArgumentException("file null");
        }
        agentInputStream = new ByteArrayInputStream(fotaBinary);
        startResumableEraseProgramFotaV2();
    }

    /**
     * Stops pinging, timers, pacing and scheduled commands under stateLock, then starts the commit
     * for the current mode with commitPending set.
     */
    public final void startCommitProcess(int batteryThrd) {
        logger.d(TAG,"function = startCommitProcess: batteryThrd: " + batteryThrd);
        try {
            if (stateLock.tryLock() || stateLock.tryLock(lockTimeoutMs, TimeUnit.MILLISECONDS)) {
                stopPingTimerTask();
                cancelRespAndRetryTimers();
                advance();
                connection.cancelSchedule("LorvevelFOTA");

                // The attempt counter restarts at 0 and each commit start raises it to 1.
                actionAfterStageNotCompleted = 0;
                commitPending = true;
                if (relayEnabled) {
                    startTwsCommit(batteryThrd);
                } else {
                    singleAction = FotaRecoveryStep.Commit;
                    startSingleCommit(batteryThrd);
                }

                currentRole = Role.AGENT; //default
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (stateLock.isHeldByCurrentThread()) stateLock.unlock();
        }
    }

    /**
     * Queues a battery check and the dual commit stage and starts the first stage directly instead
     * of through startPollStageQueue, so running is not set here.
     */
    public final void startTwsCommit(int batteryThreshold) {
        logger.d(TAG,"function = startTwsCommit(): batteryThrd: " + batteryThreshold);
        continueFota = false;
        // Marks the commit so the next state response is read as the commit result and retries
        // count toward the limit of 3.
        doingCommit = true;
        partnerSettings.width = batteryThreshold;
        renewStageQueue();

        stageQueue.offer(new TwsGetBatteryStage(this, (byte) 0x00));
        stageQueue.offer(new TwsCommitStage(this));
        stageCount = stageQueue.size();
        currentStage = stageQueue.poll();
        currentStage.start();
        actionAfterStageNotCompleted++;
    }

    /**
     * Single-device counterpart of startTwsCommit, with CommitStage as the second stage and the
     * threshold also stored in batteryThreshold.
     */
    public final void startSingleCommit(int batteryThreshold) {
        logger.d(TAG,"function = startSingleCommit(" + batteryThreshold + ")");
        continueFota = false;
        doingCommit = true;
        agentConfig.width = batteryThreshold;
        this.batteryThreshold = batteryThreshold;

        renewStageQueue();

        stageQueue.offer(new TwsGetBatteryStage(this, (byte) 0x00));
        stageQueue.offer(new CommitStage(this));

        stageCount = stageQueue.size();
        currentStage = stageQueue.poll();
        currentStage.start();
        actionAfterStageNotCompleted++;
    }

    /**
     * Starts the battery, version and state queries for the current mode unless a sequence is
     * already queued.
     */
    public final void queryAfterConnected() {
        logger.d(TAG,"function = queryAfterConnected()");

        // A queue that still has stages means a sequence is active; queryAfterDelay clears the
        // queue first so its query is not skipped here.
        if (stageQueue != null && stageQueue.isEmpty() == false) {
            logger.d(TAG,"state = mStagesQueue is not empty");
            return;
        }

        currentRole = Role.AGENT; //default

        if (relayEnabled) {
            queryDualFotaInfo();
        } else {
            querySingleFotaInfo();
        }

        // onTransferStarted is not sent when the query follows a role switch.
        if (!doingRoleSwitch) {
            for (FotaListener listener : listeners) {
                if (listener != null)
                    listener.onTransferStarted();
            }
        }
    }

    /**
     * Builds a new queue from the remaining stages without the ones the current stage lists for
     * the given skip type, keeping their order; the old queue is drained in the process.
     */
    public final Queue<ValriTec2> regenStageQueue(StageType targetStage) {
        logger.d(TAG,"function = reGenStageQueue(" + targetStage + ")");
        Queue<ValriTec2> tempQueue = new ConcurrentLinkedQueue<>();

        LinkedList<ValriTec> filteredStage = currentStage.getListeners(targetStage);
        // With nothing listed for that type, the existing queue is returned unchanged.
        if (filteredStage == null) {
            return stageQueue;
        }
        while (stageQueue.size() > 0) {
            ValriTec2 poll = stageQueue.poll();
            if (!filteredStage.contains(poll)) {
                tempQueue.add(poll);
            }
        }

        return tempQueue;
    }

    /**
     * Dual-device query: battery, version, then the dual state stage.
     */
    public final void queryDualFotaInfo() {
        continueFota = false;
        logger.d(TAG,"function = queryDualFotaInfo");
        renewStageQueue();
        BasePacket.setEncrypted(false);

        stageQueue.offer(new TwsGetBatteryStage(this, (byte) 0x00));
        stageQueue.offer(new GetVersionStage(this, (byte) 0x00));
        stageQueue.offer(new TwsQueryStateStage(this));
        startPollStageQueue();
    }

    /**
     * Single-device query: battery, version, then the single state stage.
     */
    public final void querySingleFotaInfo() {
        continueFota = false;
        logger.d(TAG,"function = querySingleFotaInfo");
        renewStageQueue();
        BasePacket.setEncrypted(false);

        stageQueue.offer(new TwsGetBatteryStage(this, (byte) 0x00));
        stageQueue.offer(new GetVersionStage(this, (byte) 0x00));
        stageQueue.offer(new QueryStateStage(this));
        startPollStageQueue();
    }

    /**
     * Keeps at most one response timer: both timers are cancelled before a new RetryTask is
     * scheduled after the given number of milliseconds.
     */
    public final void startRespTimer(int timeout) {
        try {
            if (timerLock.tryLock() || timerLock.tryLock(respLockTimeoutMs, TimeUnit.MILLISECONDS)) {
                cancelRespAndRetryTimers();

                logger.d(TAG,"timer = startRespTimer(" + timeout + ")");
                respTimeoutTimer = new Timer();

                RetryTask task = new RetryTask();
                respTimeoutTimer.schedule(task, timeout);
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (timerLock.isHeldByCurrentThread()) timerLock.unlock();
        }
    }

    /**
     * Every caller offers at least one stage first; running is set and the first stage starts on
     * the calling thread.
     */
    public final void startPollStageQueue() {
        logger.d(TAG,"function = startPollStagetQueue()");
        running = true;

        stageCount = stageQueue.size();
        completedStageCount = 0;
        currentStage = stageQueue.poll();
        currentStage.start();
    }

    /**
     * Waits 100 ms on a new thread, clears any queued stages and then queries, so the query is not
     * blocked by leftover stages.
     */
    public final void queryAfterDelay() {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    // Sleep for 100 milliseconds
                    Thread.sleep(100);
                } catch (Exception e) {
                    logger.e(e);
                }

                if (stageQueue != null) {
                    stageQueue.clear();
                    currentStage = null;
                }
                queryAfterConnected();
            }
        });
        thread.start();
    }

    /**
     * Stops timers and pacing, then starts the partner relay sequence on a new thread without a
     * role handover.
     */
    public final void doRoleSwitch() {
        logger.d(TAG,"function = doRoleSwitch(): don't need RHO, continue to relay fota");
        cancelRespAndRetryTimers();
        advance();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                doRelayFota();
            }
        });
        thread.start();
    }

    /**
     * Chooses what follows a response that did not complete its stage.
     */
    public final void actionAfterStageNotCompleted(int opcode) {
        logger.d(TAG,"function = actionAfterStageNotCompleted(" + opcode + ")");
        // With no commands left the stage is waiting for more responses, so a RetryTask is armed
        // for retryDelayMs.
        if (currentStage.isCmdQueueEmpty()) {
            logger.d(TAG,"state = mCurrentStage isCmdQueueEmpty");
            retryTimer = new Timer();
            retryTimer.schedule(new RetryTask(), retryDelayMs);
        } else {
            if (longPacketMode) {
                logger.d(TAG,"state = LongPacketMode");
                // In long-packet mode the next command waits until every outstanding response has
                // arrived.
                if (currentStage.getWaitingRespCount() != 0) {
                    logger.d(TAG,"state = WaitingRespCount= " + currentStage.getWaitingRespCount());
                    return;
                }

                advance();

                logger.d(TAG,"state = send next LongPacket cmd");
                currentStage.pollCmdQueue();
            } else {
                // Outside long-packet mode the next command goes out only when the packet type
                // matches the stage's response type.
                if (opcode == currentStage.getRespType()) {
                    logger.d(TAG,"state = send next cmd");
                    currentStage.pollCmdQueue();
                }
            }
        }
    }

    /**
     * Called from onHostInitialized before the resume logic; it does nothing here and is not
     * final, so a subclass can override it.
     */
    public void onInitialized() {
    }

    /**
     * Installs a new queue and resets completedStageCount when an old queue existed.
     */
    public final void renewStageQueue() {
        logger.d(TAG,"function = renewStageQueue()");
        if (stageQueue != null) {
            stageQueue.clear();

            completedStageCount = 0;
        }
        stageQueue = new ConcurrentLinkedQueue<>();
    }

    /**
     * Both paths are stored before the checks, so a missing file throws while leaving the paths
     * set; a null path is allowed.
     */
    public final void setFilePaths(String agentFilePath, String relayFilePath) {
        this.agentFilePath = agentFilePath;
        this.relayFilePath = relayFilePath;
        if (agentFilePath != null && !new File(this.agentFilePath).exists()) {
            throw new IllegalArgumentException("file(filePath) not found");
        }

        if (this.relayFilePath != null && !new File(this.relayFilePath).exists()) {
            throw new IllegalArgumentException("file(relayFilePath) not found");
        }
    }

    /**
     * Forwards a role id, a readable state string and the numeric state code to every FotaEvents
     * listener.
     */
    public final void notifyRelayDeviceState(byte role, String state, int stateCode) {
        for (FotaEvents fotaEvent : fotaEvents) {
            if (fotaEvent != null)
                fotaEvent.onDetailedStatus(role, state, stateCode);
        }
    }

    /**
     * Stage start messages go to FotaEvents as info messages.
     */
    public final void notifyStageStarted(String message) {
        logger.d(TAG,"function = notifyAppListnerStatus(" + message + ")");
        for (FotaEvents fotaEvents : fotaEvents) {
            if (fotaEvents != null)
                fotaEvents.onInfoMessage(message);
        }
    }

    /**
     * Reported to FotaListener objects as an INTERRUPTED failure; the message is only logged.
     */
    public final void notifyAppListenerInterrupted(String message) {
        logger.d(TAG,"function = notifyAppListenerInterrupted, variable = " + message);

        for (FotaListener listener : listeners) {
            if (listener != null)
                listener.onFailed(FotaStatus2.INTERRUPTED);
        }
    }

    /**
     * A successful commit is reported as onDeviceRebooted.
     */
    public final void notifyCommitDone() {
        for (FotaListener listener : listeners) {
            if (listener != null)
                listener.onDeviceRebooted();
        }
    }

    /**
     * Sequence completion goes to FotaEvents through onVersionReceived.
     */
    public final void notifyAppListenerCompleted(String message) {
        logger.d(TAG,"function = notifyAppListenerCompleted(" + message + ")");
        for (FotaEvents fotaEvents : fotaEvents) {
            if (fotaEvents != null)
                fotaEvents.onVersionReceived(message);
        }
    }

    public final void notifyError(FotaStatus2 errorCode) {
        logger.d(TAG,"function = notifyError: error: " + errorCode.toString());

        for (FotaListener listener : listeners) {
            if (listener != null)
                listener.onFailed(errorCode);
        }
    }

    public final void notifyAbnormalDisconnect() {
        notifyError(FotaStatus2.ABNORMALLY_DISCONNECTED);
    }

    /**
     * Sent through onCompleted when the link drops during a commit.
     */
    public final void notifyRhoNeeded() {
        for (FotaListener listener : listeners) {
            if (listener != null)
                listener.onCompleted();
        }
    }

    public final void notifyRho() {
        logger.d(TAG,"function = notifyRHO");
        for (FotaListener listener : listeners) {
            if (listener != null)
                listener.onRhoNotification();
        }
    }

    /**
     * Sent through onRhoCompleted when a handover is confirmed or a role switch ends.
     */
    public final void notifyRoleSwitchReady() {
        for (FotaListener listener : listeners) {
            if (listener != null)
                listener.onRhoCompleted();
        }
    }

    public final void notifyAgentIsRight(boolean value) {
        logger.d(TAG,"function = notifyAgentIsRight(" + value + ")");
        for (FotaEvents fotaEvents : fotaEvents) {
            if (fotaEvents != null)
                fotaEvents.onEnabledChanged(value);
        }
    }

    /**
     * Carries out a dual-device action chosen by handleTwsQueriedStates, one second later on the
     * main looper.
     */
    public final void notifyDualAction(FotaStep actionEnum) {
        logger.d(TAG,"function = notifyDualAction()");
        logger.d(TAG,"state = actionEnum: " + actionEnum);
        logger.d(TAG,"state = mActingDualAction: " + dualAction);
        logger.d(TAG,"state = mIsDoingCommit: " + doingCommit);
        // A StartFota request while StartFota is already underway is ignored.
        if (FotaStep.StartFota == dualAction
                && FotaStep.StartFota == actionEnum) {
            return;
        }

        // During a TwsCommit, any request is read as the commit result: 257 on both devices
        // reports success, and anything else is COMMIT_FAIL.
        if (doingCommit && FotaStep.TwsCommit == dualAction) {
            running = false;
            doingCommit = false;

            agentFilePath = null;
            binaryFile = null;
            dualAction = FotaStep.UNKNOWN;
            logger.d(TAG,"state = mActingDualAction: " + dualAction);

            if (agentStateCode == 257 && partnerStateCode == 257) {
                notifyCommitDone();
            } else {
                notifyError(FotaStatus2.COMMIT_FAIL);
            }
            return;
        }

        // The action is recorded before the flash check, so a paused run still remembers what was
        // chosen.
        dualAction = actionEnum;
        if (!flashAllowed) {
            logger.d(TAG,"error: mIsFlashOperationAllowed: " + flashAllowed);
            return;
        }

        Handler mainHandler = new Handler(linker.getAppContext().getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                if (FotaStep.StartFota == actionEnum) {
                    // StartFota prefers the file paths over in-memory images; with neither set,
                    // nothing starts.
                    if (agentFilePath != null) {
                        startDualFotaFromFiles(agentFilePath, relayFilePath, partnerSettings, blockSize);
                        return;
                    } else if (binaryFile != null) {
                        startDualFotaFromBytes(binaryFile, partnerBinaryFile, partnerSettings, blockSize);
                        return;
                    } else {
                        logger.d(TAG, "state = Both mFilePath and mBinayFile are null!");
                    }
                }

                // A commit-ready state starts pinging and reports 100 percent for the partner and
                // then transfer completion.
                if (FotaStep.TwsCommit == actionEnum) {
                    startPingTimerTask();
                    for (FotaListener listener : listeners) {
                        if (listener != null)
                            listener.onProgressChanged(100, Role.PARTNER);
                    }
                    for (FotaListener listener : listeners) {
                        if (listener != null)
                            listener.onTransferCompleted();
                    }
                }

                // A role switch continues with the partner relay sequence.
                if (FotaStep.RoleSwitch == actionEnum) {
                    doRoleSwitch();
                }
            }
        };

        mainHandler.postDelayed(myRunnable, 1000);
    }
}
