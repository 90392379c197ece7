/*
 * Runs firmware-update sessions over a host Connection by working through a queue of ValriTec
 * stages one at a time. A start method fills stagesQueue and startPollStageQueue starts its head.
 * The packet listener passes each response to currentStage, and when that stage finishes it starts
 * the next one, drops any stages the finished one names, or ends the run. Single-device runs and
 * TWS runs (agent plus partner) use separate stage lists, and the state queries after each run
 * choose, through handleQueriedStates or handleTwsQueriedStates, whether to flash, switch roles,
 * commit or begin pinging. Timers and a LongPacketTimer thread poll further commands or retry when
 * responses stall, while stageLock, timerLock and packetLock guard stage changes, the retry timers
 * and that thread. Results go to two lists: FotaEvents callbacks get text and status detail, and
 * FotaListener appListeners get progress, completion and failures.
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

import fota2.FotaStep;
import fota2.FotaRecoveryStep;
import event.AncEventType;
import host.Connection;
import host.HostPacketListener;
import host.HostScheduler;
import host.HostStateListener;
import lorvevel.LorvevelLinker;
import link.BleLink;
import link.Transport;
import link.SppLink;
import bluetooth.LinkType;
import app.packet.BasePacket;
import app.role.Role;
import runmode.RunMode;
import settings.DisplaySettings;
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
import valritec.FotaCancelStage;
import valritec.FotaIntervalStage;
import valritec.ValriTec;
import valritec.FotaStartStage;
import fota.stage.CheckAgentChannelStage;
import fota.stage.EraseFlashStage;
import fota.stage.GetVersionStage;
import fota.stage.RoleSwitchStage;
import fota.stage.TwsCommitStage;
import fota.stage.TwsCompareStage;
import fota.stage.TwsGetBatteryStage;
import fota.stage.TwsGetEraseStatusExtStage;
import fota.stage.TwsQueryPartitionStage;
import fota.stage.TwsPingStage;
import fota.stage.TwsQueryStateStage;
import fota.stage.TwsStartTransactionStage;
import fota.stage.TwsWriteFlashStage;
import fota.stage.TwsWriteStateStage;
import util.ByteUtils;

/**
 * One instance serves one device address, but deviceRole and chunkSize are static, so every
 * instance in the process shares them.
 */
public class FotaManager implements FotaDevice {
    public static String TAG = "AirohaFotaMgr1568";
    /**
     * Reset to AGENT by each query, commit and CancelTask, changed through setOption, and passed
     * to listeners as the role in progress reports.
     */
    public static Role deviceRole = Role.AGENT;
    /**
     * Default is 524288 bytes (512 * 1024). startFota overwrites it with sizeKb * 1024, and the
     * query handlers pass it as the maximum buffer size when they restart flashing.
     */
    public static int chunkSize = 524288;
    /**
     * Created by initLinker in the constructor. addCallback appends without a duplicate check, so
     * a callback added twice is notified twice.
     */
    public LinkedList<FotaEvents> callbacks;
    /**
     * retryTimer is set by actionAfterStageNotCompleted and respTimer by startRespTimer. Both run
     * a RetryTask, and stopRetryTimers cancels both.
     */
    public Timer retryTimer;
    public Timer respTimer;
    /**
     * Holds the 2 s CancelTask scheduled by cancelFota. Paths that end a run cancel it and set it
     * to null so that no second cancel goes out.
     */
    public Timer cancelTimer;
    /**
     * Only one thread is tracked here at a time. resetState calls advance to stop the old one
     * before it starts a new one.
     */
    public LongPacketTimer longPacketTimer;
    /**
     * Snapshot of agentIsRight taken by doRoleSwitch. setActive compares against it to detect that
     * the agent side has changed.
     */
    public boolean previousAgentRight;
    public String agentVersion;
    public String partnerVersion;
    public Connection connection;
    public String deviceAddress;
    /**
     * startPollStageQueue and the commit starters set totalStageCount from the queue size.
     * completedStageCount rises by one for each finished stage and by the number of stages
     * skipped.
     */
    public int totalStageCount;
    public int completedStageCount;
    /**
     * These are the sources the query handlers use to restart flashing. Both are set to null once
     * a commit result has been reported.
     */
    public byte[] binaryFile;
    public String filePath;
    public ValriTec.StageType skipType;
    public Timer pingTimer;
    /**
     * A ConcurrentLinkedQueue that renewStageQueue replaces instead of reusing. Its head is polled
     * into currentStage, which is the only stage receiving responses.
     */
    public Queue<ValriTec> stagesQueue;
    public TimerTask pingTask;
    public ValriTec currentStage;
    public PowerManager.WakeLock wakeLock;
    /**
     * Opened by the start methods and closed by closeStreams or destroy. getInputStream and
     * getResponseStream hand them out.
     */
    public InputStream agentInputStream;
    public InputStream partnerInputStream;
    public int totalSize;
    public int transferredSize;
    public LorvevelLogger logger = LorvevelLogger.getInstance();
    /**
     * addListener skips duplicates. The notify methods call each listener in insertion order.
     */
    public List<FotaListener> appListeners = Collections.synchronizedList(new ArrayList<>());
    /**
     * 65535 (0xFFFF) until a state query result arrives through setPayload or setPayloadAndMac.
     */
    public int historyState = 65535;
    public int agentFotaState = 65535;
    public int partnerFotaState = 65535;
    public boolean isTws = false;
    public DisplaySettings commitParams = new DisplaySettings();
    public DisplaySettings dualParams = new DisplaySettings();
    /**
     * While false, the query handlers record the chosen action but start no flash, commit or
     * role-switch step.
     */
    public boolean flashAllowed = true;
    public int pingLevel = 255;
    public int txLevel = 255;
    public byte statusByte = -1;
    public byte ackParam = -1;
    public byte mode = 0;
    public boolean hasCancelRequest = false;
    /**
     * Delay in ms before RetryTask runs when a stage has sent all its commands but has not
     * completed.
     */
    public int retryDelay = 9000;
    /**
     * Time in ms that LongPacketTimer waits, in 2 ms steps, before it sends more commands or hands
     * over to a retry.
     */
    public int longPacketWait = 3500;
    /**
     * Chosen by setVerified. startFota turns it on in background mode, and onHostScheduleTimeout,
     * setErrorCode and actionAfterStageNotCompleted branch on it.
     */
    public boolean longPacketMode = false;
    /**
     * Maximum number of commands awaiting a response in long-packet mode. startFota sets 3 in
     * background mode and 0 otherwise.
     */
    public int cmdWindow = 1;
    public int retryLimit = 10;
    public boolean pendingRecovery = false;
    /**
     * Set when cancelFota runs during a role switch. onHostInitialized then sends the cancel after
     * reconnecting, and CancelTask skips its own send.
     */
    public boolean cancelPending = false;
    /**
     * True between doRoleSwitch and the matching RHO-done packet, setActive change or
     * reinitialization. While it is true, a disconnect reconnects instead of failing the run.
     */
    public boolean roleSwitching = false;
    /**
     * True from startSingleCommit or startTwsCommit until a commit result, error or cancel.
     * cancelFota is ignored while it is set.
     */
    public boolean isDoingCommit = false;
    /**
     * Set by a device-initiated cancel. The packet listener refuses every packet until a start or
     * query method clears it.
     */
    public boolean cancelledByDevice = false;
    /**
     * Set by startCommit and cleared by the state handlers. A reboot disconnect during a commit
     * reconnects only when this is true.
     */
    public boolean isCommitRequested = false;
    /**
     * Volatile because timer, handler and host threads read it. onHostInitialized resumes the
     * query only while a flow is marked running.
     */
    public volatile boolean running = false;
    /**
     * Last action chosen by notifyDualAction or by handleQueriedStates. Progress is only published
     * while one of them is StartFota or the dual one is TwsCommit.
     */
    public FotaStep actingDualAction = FotaStep.UNKNOWN;
    public FotaRecoveryStep actingSingleAction = FotaRecoveryStep.UNKNOWN;
    public byte cmdFlag = 1;
    /**
     * Set by setActive and returned by isComplete.
     */
    public boolean agentIsRight = false;
    /**
     * Shared count of commit and role-switch attempts. doRoleSwitch and RetryTask fail once it
     * exceeds 3, and startCommit and startFota reset it.
     */
    public int rhoCounter = 0;
    /**
     * A negative value leaves the battery stages out of every query and commit queue.
     */
    public int batteryThrd = 50;
    public final int lockTimeout;
    public final int timerLockTimeout;
    /**
     * stageLock serializes stage changes across the packet, timer and ping threads. timerLock
     * guards the two retry timers, and packetLock guards longPacketTimer.
     */
    public ReentrantLock stageLock;
    public ReentrantLock timerLock;
    public ReentrantLock packetLock;
    /**
     * Counted down by onHostDisconnected and by an RHO-done packet. waitForDisconnect replaces it
     * before waiting, so only a countdown after that call releases the waiter.
     */
    public CountDownLatch disconnectLatch = new CountDownLatch(1);
    public boolean adaptiveMode;
    /**
     * Copied into both DisplaySettings' columns by startFota in background mode.
     */
    public int columnCount;
    public HostPacketListener packetListener;
    public HostStateListener stateListener;
    public Context context;
    public LorvevelLinker linker;
    public Transport linkParam;

    public FotaManager(LorvevelLinker linker, Transport linkParam) {
        lockTimeout = 5000;
        timerLockTimeout = 3000;
        stageLock = new ReentrantLock();
        timerLock = new ReentrantLock();
        packetLock = new ReentrantLock();
        adaptiveMode = false;
        columnCount = 1;
        // Handles every packet from the connection under stageLock, in this order: device-cancel
        // guard, RHO done, check-channel filter, device cancel, and then the current stage's
        // response.
        packetListener = new HostPacketListener() {
            @Override
            public boolean onHostPacketReceived(byte[] packet) {
                try {
                    // Waits up to 5 s for stageLock. If the lock is still busy, the packet is
                    // dropped and true is returned. The finally block unlocks only when this
                    // thread holds the lock, which also covers the early returns.
                    if (!FotaManager.this.stageLock.tryLock()
                            && !FotaManager.this.stageLock.tryLock(5000L, TimeUnit.MILLISECONDS)) {
                        return true;
                    }
                    // Once handleDeviceCancel has set cancelledByDevice, every packet is refused
                    // here. The commit and role-switch flags are cleared each time, so a later
                    // disconnect does not reconnect.
                    if (FotaManager.this.cancelledByDevice) {
                        FotaManager.this.isDoingCommit = false;
                        FotaManager.this.roleSwitching = false;
                        return false;
                    }
                    // The 16-bit command id is built from bytes 4 and 5 and the type is taken from
                    // byte 1. Every handler below matches on this pair.
                    int raceId = ByteUtils.bytesToU16(packet[5], packet[4]);
                    byte raceType = packet[1];
                    // An RHO-done packet (type 90, id 2304, result 0) is checked before the
                    // check-channel filter, so it is acted on even when no stage expects it.
                    boolean rhoDone = FotaManager.this.handleRhoDone(raceId, packet, raceType);
                    LinkedList<ValriTec> skippedStages = null;
                    if (rhoDone) {
                        FotaManager.this.logger.d(TAG, "state = RHO Done");
                        // The retry timers and any LongPacketTimer are stopped first, so no retry
                        // fires against the stage that was interrupted.
                        FotaManager.this.stopRetryTimers();
                        FotaManager.this.advance();
                        // An RHO is expected only while roleSwitching is set by doRoleSwitch. The
                        // flow then restarts from the query stages after 100 ms.
                        if (FotaManager.this.roleSwitching) {
                            FotaManager.this.roleSwitching = false;
                            FotaManager.this.logger.d(TAG, "state = continue FOTA");
                            FotaManager.this.queryAfterDelay();
                            return true;
                        }
                        // An RHO that was not asked for ends the run. The flags are cleared first
                        // because cancelFota returns at once while isDoingCommit is set. A cancel
                        // already waiting on reconnection is left to onHostInitialized, and this
                        // path ends by returning false.
                        FotaManager.this.logger.e(TAG, "error = unexpected RHO; stop FOTA!");
                        FotaManager.this.isDoingCommit = false;
                        FotaManager.this.roleSwitching = false;
                        FotaManager.this.setVersion("unexpected RHO");
                        FotaManager.this.setStatus(FotaStatus2.UNEXPECTED_RHO);
                        if (FotaManager.this.cancelTimer != null) {
                            FotaManager.this.cancelTimer.cancel();
                            FotaManager.this.cancelTimer = null;
                            FotaManager.this.logger.d(TAG, "state = cancel mTimerSendCancelCmd");
                        }
                        FotaManager.this.setVersion("Stopped unfinished FOTA stages");
                        FotaManager.this.connection.cancelSchedule("LorvevelFOTA");
                        if (!FotaManager.this.cancelPending) {
                            FotaManager.this.cancelFota(FotaManager.this.isTws);
                        }
                    } else if (!BasePacket.isCheckChannelEnabled() || (packet[0] & 0x10) == 16) {
                        // A device-initiated cancel wins over any stage response. After it, the
                        // guard at the top of this method refuses later packets.
                        if (FotaManager.this.handleDeviceCancel(raceId, packet, raceType)) {
                            FotaManager.this.cancelledByDevice = true;
                            FotaManager.this.isDoingCommit = false;
                            FotaManager.this.roleSwitching = false;
                            FotaManager.this.stopRetryTimers();
                            FotaManager.this.advance();
                            FotaManager.this.connection.cancelSchedule("LorvevelFOTA");
                            return true;
                        }
                        ValriTec stage = FotaManager.this.currentStage;
                        if (stage == null) {
                            FotaManager.this.logger.d(TAG, "state = mCurrentStage is null");
                        } else if (stage.isExpectedResp(raceId, raceType)) {
                            // When handleResp returns false, the packet is treated as a repeated
                            // response and ignored, and the retry timers keep running.
                            if (!FotaManager.this.currentStage.handleResp(raceId, packet, raceType)) {
                                FotaManager.this.logger.d(TAG, "state = may receive duplicate response; just skip it");
                                return true;
                            }
                            // A stage that has stopped itself ends the run the same way as an
                            // unexpected RHO. The timers and the pending CancelTask are dropped,
                            // and cancelFota queues a cancel unless one is already waiting on
                            // reconnection.
                            if (FotaManager.this.currentStage.isStopped()) {
                                FotaManager.this.logger.d(TAG,
                                        "state = " + FotaManager.this.currentStage.getClass().getSimpleName()
                                        + " isStopped");
                                FotaManager.this.stopRetryTimers();
                                FotaManager.this.advance();
                                if (FotaManager.this.cancelTimer != null) {
                                    FotaManager.this.cancelTimer.cancel();
                                    FotaManager.this.cancelTimer = null;
                                    FotaManager.this.logger.d(TAG, "state = cancel mTimerSendCancelCmd");
                                }
                                FotaManager.this.setVersion("Stopped unfinished FOTA stages");
                                FotaManager.this.connection.cancelSchedule("LorvevelFOTA");
                                if (!FotaManager.this.cancelPending) {
                                    FotaManager.this.cancelFota(FotaManager.this.isTws);
                                }
                                return true;
                            }
                            // From here the response counts as accepted, so both retry timers are
                            // stopped before the stage is examined. Later paths start new ones as
                            // needed.
                            FotaManager.this.stopRetryTimers();
                            FotaManager.this.currentStage.isRespStatusSuccess();
                            // On a stage error the stage is stopped and its error code is reported
                            // both as a message and as a failure. Cancel reason 1 is sent at once
                            // and the queue is emptied, so no later stage starts.
                            if (FotaManager.this.currentStage.isErrorOccurred()) {
                                FotaManager.this.logger.d(TAG, "state = mCurrentStage isErrorOccurred");
                                FotaManager.this.advance();
                                FotaManager.this.currentStage.stop();
                                FotaManager.this.setVersion(
                                        FotaManager.this.currentStage.getErrorCode().toString());
                                FotaManager.this.setStatus(FotaManager.this.currentStage.getErrorCode());
                                FotaManager.this.connection.cancelSchedule("LorvevelFOTA");
                                FotaManager.this.sendFotaCancel((byte) 1);
                                FotaManager.this.stagesQueue.clear();
                                return true;
                            }
                            // Progress is sent for every accepted response, before the completion
                            // check. notifyProgress ignores stages whose progress range starts
                            // below 0.
                            int completedTaskCount = FotaManager.this.currentStage.getCompletedTaskCount();
                            int totalTaskCount = FotaManager.this.currentStage.getTotalTaskCount();
                            FotaManager.this.notifyProgress(FotaManager.deviceRole, FotaManager.this.currentStage,
                                    completedTaskCount, totalTaskCount);
                            // On completion the LongPacketTimer is stopped and the stage is
                            // counted. The stage may report a skip type, whose listener list names
                            // later stages to remove.
                            if (FotaManager.this.currentStage.isCompleted()) {
                                FotaManager.this.logger.d(TAG,
                                        "state = Completed: " + FotaManager.this.currentStage.getClass().getSimpleName());
                                FotaManager.this.advance();
                                FotaManager.this.completedStageCount++;
                                String simpleName = FotaManager.this.currentStage.getClass().getSimpleName();
                                ValriTec.StageType skip = FotaManager.this.currentStage.getSkipType();
                                FotaManager.this.logger.d(TAG, "variable = skipType: " + skip.toString());
                                // Skipped stages count as completed. For example, a single-device
                                // compare stage reporting All_stages raises completedStageCount by
                                // 1 + 5.
                                if (skip != ValriTec.StageType.None) {
                                    skippedStages = FotaManager.this.currentStage.getListeners(skip);
                                    if (skippedStages != null) {
                                        FotaManager.this.completedStageCount += skippedStages.size();
                                    }
                                }
                                // reGenStageQueue reads the listener list of currentStage, so it
                                // has to run here, before the next poll replaces currentStage.
                                switch (skip) {
                                    case All_stages:
                                        // When All_stages has no listener list, listeners only
                                        // hear that the run was interrupted. The queue is kept,
                                        // and its next stage still starts below.
                                        if (skippedStages == null) {
                                            FotaManager.this.notifyAppListenerInterrupted(
                                                    "Interrupted: all partitions are the same, skip the other stages.");
                                            break;
                                        }
                                        FotaManager.this.stagesQueue = FotaManager.this.reGenStageQueue(skip);
                                        break;
                                    case Compare_stages:
                                    case Erase_stages:
                                    case Program_stages:
                                    case CompareErase_stages:
                                    case Client_Erase_stages:
                                    case WritePartnerStateCheckIntegrity_stages:
                                        FotaManager.this.stagesQueue = FotaManager.this.reGenStageQueue(skip);
                                        break;
                                    // This type rebuilds the queue only when a list exists.
                                    // reGenStageQueue also returns the queue unchanged for a null
                                    // list, so the other types behave the same on null.
                                    case Sinlge_StateUpdate_stages:
                                        if (skippedStages != null) {
                                            FotaManager.this.stagesQueue = FotaManager.this.reGenStageQueue(skip);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                // The next stage starts at once. An empty queue ends the run,
                                // reporting the last completed stage name and clearing running.
                                FotaManager.this.currentStage = FotaManager.this.stagesQueue.poll();
                                if (FotaManager.this.currentStage != null) {
                                    FotaManager.this.notifyAppListenerStatus(
                                            "Started: " + FotaManager.this.currentStage.getClass().getSimpleName());
                                    FotaManager.this.currentStage.start();
                                } else {
                                    FotaManager.this.notifyAppListenerCompleted("Completed:" + simpleName);
                                    FotaManager.this.running = false;
                                }
                                FotaManager.this.connection.cancelSchedule("LorvevelFOTA");
                                return true;
                            }
                            // A stage with work left decides its next send in
                            // actionAfterStageNotCompleted, which receives this packet's type.
                            FotaManager.this.actionAfterStageNotCompleted(raceType);
                            return true;
                        }
                    }
                    return false;
                } catch (Exception ex) {
                    FotaManager.this.logger.e(ex);
                    return true;
                } finally {
                    if (FotaManager.this.stageLock.isHeldByCurrentThread()) FotaManager.this.stageLock.unlock();
                }
            }

            @Override
            public void onHostScheduleTimeout(HostScheduler.ScheduleEntry task) {
                if (FotaManager.this.currentStage != null) {
                    if (FotaManager.this.isEnabled()) {
                        FotaManager.this.resetState();
                    } else {
                        FotaManager.this.isTransferring();
                    }
                }
            }
        };
        stateListener = new HostStateListener() {
            @Override
            public void onHostConnected() {
                FotaManager.this.logger.d(TAG, "function = onHostConnected()");
                FotaManager.this.connection.setMode(AncEventType.AncEventKind.H4);
                FotaManager.this.connection.init();
            }

            @Override
            public void onHostDisconnected() {
                FotaManager.this.logger.d(TAG, "function = onHostDisconnected()");
                // Releases any thread blocked in waitForDisconnect, then stops ping, the timers
                // and the LongPacketTimer and drops all queued stages, so nothing more is sent on
                // this link.
                FotaManager.this.disconnectLatch.countDown();
                FotaManager.this.stopPingTimerTask();
                FotaManager.this.stopRetryTimers();
                FotaManager.this.advance();
                if (FotaManager.this.stagesQueue != null) {
                    FotaManager.this.logger.d(TAG, "state = clear mStagesQueue");
                    FotaManager.this.stagesQueue.clear();
                    FotaManager.this.currentStage = null;
                }
                FotaManager.this.logger.d(TAG, "variable = mIsDoingRoleSwitch: " + FotaManager.this.roleSwitching);
                FotaManager.this.logger.d(TAG, "variable = mIsDoingCommit: " + FotaManager.this.isDoingCommit);
                // During a commit a disconnect is reported as the device rebooting. The link
                // reconnects only when startCommit asked for the commit, otherwise the run ends
                // here.
                if (FotaManager.this.isDoingCommit) {
                    FotaManager.this.notifyDeviceRebooting();
                    if (!FotaManager.this.isCommitRequested) {
                        FotaManager.this.running = false;
                        return;
                    }
                } else {
                    // Outside a commit or role switch, a disconnect while running ends the run as
                    // ABNORMALLY_DISCONNECTED and turns check-channel filtering off. When running
                    // is already false, it is ignored.
                    if (!FotaManager.this.roleSwitching) {
                        if (FotaManager.this.running) {
                            FotaManager.this.running = false;
                            BasePacket.setCheckChannelEnabled(false);
                            FotaManager.this.notifyAbnormallyDisconnected();
                        }
                        return;
                    }
                    // During a role switch listeners get onRhoNotification and the link
                    // reconnects. onHostInitialized then resumes the flow while roleSwitching or
                    // running is still set.
                    FotaManager.this.notifyRHO();
                }
                FotaManager.this.connection.reconnect();
            }

            @Override
            public void onHostError(int errorCode) {
                FotaManager.this.logger.d(TAG, "function = onHostError(" + errorCode + ")");
                // A host error only clears running and reports the code as a message. Stages and
                // timers are left as they are.
                FotaManager.this.running = false;
                FotaManager.this.setVersion("Connection Error: " + errorCode);
            }

            @Override
            public void onHostInitialized() {
                FotaManager.this.logger.d(TAG, "function = onHostInitialized()");
                // Subclasses can run setup in onHostReady before a deferred cancel or resumed
                // query starts.
                FotaManager.this.onHostReady();
                // A cancel that cancelFota deferred during a role switch is sent now that the link
                // is back, and the run ends without a new query.
                if (FotaManager.this.cancelPending) {
                    FotaManager.this.startSendCancelCmd((byte) 0);
                    FotaManager.this.cancelPending = false;
                    FotaManager.this.roleSwitching = false;
                    FotaManager.this.running = false;
                    return;
                }
                // Because && binds tighter than ||, this resumes for a requested commit still in
                // progress, for a role switch, or for any running flow. The query restarts from
                // scratch after 100 ms.
                if (FotaManager.this.isCommitRequested && FotaManager.this.isDoingCommit
                        || FotaManager.this.roleSwitching || FotaManager.this.running) {
                    if (FotaManager.this.roleSwitching) {
                        FotaManager.this.notifyRoleSwitched();
                    }
                    FotaManager.this.queryAfterDelay();
                }
                // Cleared on every initialization, so a later disconnect is not taken for another
                // role switch.
                FotaManager.this.roleSwitching = false;
            }

            @Override
            public void onHostWaitingConnectable() {}
        };
        // initLinker creates the callbacks list and sets linker, which bindFotaDevice needs. The
        // listener objects are built above, so bindFotaDevice registers non-null listeners.
        context = linker.getAppContext();
        initLinker(linker);
        this.linker = linker;
        this.linkParam = linkParam;
        bindFotaDevice(linkParam.getAddress());
    }

    /**
     * Returns the agent image stream opened by a start method. getResponseStream returns the
     * partner stream.
     */
    @Override
    public final InputStream getInputStream() {
        return agentInputStream;
    }

    /**
     * Reached from handleRhoDone on an RHO-done packet, from setActive when the agent side changes
     * mid-switch, and from onHostInitialized after a role-switch reconnect.
     */
    public final void notifyRoleSwitched() {
        for (FotaListener listener : appListeners) {
            if (listener != null) {
                listener.onRhoCompleted();
            }
        }
    }

    /**
     * Returns cmdWindow.
     */
    @Override
    public final int getBufferSize() {
        return cmdWindow;
    }

    /**
     * Sends a decoded state string and its 16-bit value to every callback for the given role id.
     */
    public final void notifyStateDetail(byte role, String state, int value) {
        for (FotaEvents event : callbacks) {
            if (event != null) {
                event.onDetailedStatus(role, state, value);
            }
        }
    }

    @Override
    public final byte getStatusByte() {
        return statusByte;
    }

    /**
     * Starts the post-connect query only when no stages are queued, so a flow already in progress
     * is not replaced. Callers that must restart clear the queue first, as queryAfterDelay does.
     */
    public final void queryAfterConnected() {
        logger.d(TAG, "function = queryAfterConnected()");
        Queue<ValriTec> queue = this.stagesQueue;
        if (queue != null && !queue.isEmpty()) {
            logger.d(TAG, "state = mStagesQueue is not empty");
            return;
        }
        // The static role is reset to AGENT before the query stages are built.
        deviceRole = Role.AGENT;
        if (isTws) {
            queryDualFotaInfo();
        } else {
            querySingleFotaInfo();
        }
        // onTransferStarted is skipped when the query resumes a role switch.
        if (!roleSwitching) {
            for (FotaListener listener : appListeners) {
                if (listener != null) {
                    listener.onTransferStarted();
                }
            }
        }
    }

    @Override
    public final void setRetryCount(int transferredSize) {
        this.transferredSize = transferredSize;
    }

    /**
     * TWS query list in order: agent-channel check, battery reads for roles 0 and 1 unless
     * batteryThrd is negative, both firmware versions, and then TwsQueryStateStage.
     */
    public final void queryDualFotaInfo() {
        cancelledByDevice = false;
        logger.d(TAG, "function = queryDualFotaInfo");
        renewStageQueue();
        // Check-channel filtering is switched off before the queue runs, so these responses pass
        // the byte-0 test.
        BasePacket.setCheckChannelEnabled(false);
        stagesQueue.offer(new CheckAgentChannelStage(this));
        if (batteryThrd >= 0) {
            stagesQueue.offer(new TwsGetBatteryStage(this, (byte) 0));
            stagesQueue.offer(new TwsGetBatteryStage(this, (byte) 1));
        }
        stagesQueue.offer(new GetVersionStage(this, (byte) 0));
        stagesQueue.offer(new GetVersionStage(this, (byte) 1));
        stagesQueue.offer(new TwsQueryStateStage(this));
        startPollStageQueue();
    }

    @Override
    public final void setPhase(ValriTec.StageType skipType) {
        this.skipType = skipType;
    }

    /**
     * Single-device query list: an optional battery read, the agent version, and then
     * QueryStateStage.
     */
    public final void querySingleFotaInfo() {
        cancelledByDevice = false;
        logger.d(TAG, "function = querySingleFotaInfo");
        renewStageQueue();
        BasePacket.setCheckChannelEnabled(false);
        if (batteryThrd >= 0) {
            stagesQueue.offer(new TwsGetBatteryStage(this, (byte) 0));
        }
        stagesQueue.offer(new GetVersionStage(this, (byte) 0));
        stagesQueue.offer(new QueryStateStage(this));
        startPollStageQueue();
    }

    @Override
    public final void setPayloadAndMac(byte[] agentState, byte[] partnerState) {
        String agentText = ByteUtils.dualStateToString(agentState);
        logger.d(TAG, "RACE_FOTA_DUAL_DEVICES_QUERY_STATE agent state: " + agentText);
        notifyStateDetail(Role.AGENT.getId(), agentText, ByteUtils.bytesToU16(agentState[1], agentState[0]));
        String partnerText = ByteUtils.dualStateToString(partnerState);
        logger.d(TAG, "RACE_FOTA_DUAL_DEVICES_QUERY_STATE partner state: " + partnerText);
        notifyStateDetail(Role.PARTNER.getId(), partnerText, ByteUtils.bytesToU16(partnerState[1], partnerState[0]));
        int low = agentState[0] & 0xff;
        agentFotaState = (agentState[1] & 0xff) << 8 | low;
        partnerFotaState = partnerState[0] & 0xff | (partnerState[1] & 0xff) << 8;
        handleTwsQueriedStates();
    }

    /**
     * Builds a new queue that keeps the remaining stages in order, minus those in currentStage's
     * list for this skip type, and drains the old queue by polling it. Matching uses contains, so
     * the objects given to addListener must be the very ones offered to the queue, as the start
     * methods do. With no list, the old queue is returned untouched.
     */
    public final Queue<ValriTec> reGenStageQueue(ValriTec.StageType skip) {
        logger.d(TAG, "function = reGenStageQueue(" + skip + ")");
        Queue<ValriTec> queue = new ConcurrentLinkedQueue<>();
        LinkedList<ValriTec> skippedStages = currentStage.getListeners(skip);
        if (skippedStages == null) {
            return stagesQueue;
        }
        while (stagesQueue.size() > 0) {
            ValriTec stage = stagesQueue.poll();
            if (skippedStages.contains(stage)) {
                continue;
            }
            queue.add(stage);
        }
        return queue;
    }

    @Override
    public final boolean isTransferring() {
        ValriTec stage = this.currentStage;
        boolean started;
        if (stage != null) {
            startRespTimer(stage.getTimeoutMs());
            started = true;
        } else {
            started = false;
        }
        return started;
    }

    public final void addListener(FotaListener listener) {
        if (!appListeners.contains(listener)) {
            appListeners.add(listener);
        }
    }

    @Override
    public final void writeBuffer(byte[] version) {
        partnerVersion = ByteUtils.bytesToAscii(version);
        for (FotaEvents event : callbacks) {
            if (event != null) {
                event.onStatusText(Role.PARTNER.getId(), partnerVersion);
            }
        }
    }

    public final void addCallback(FotaEvents event) {
        // Must not be called before initLinker, which creates the list.
        callbacks.add(event);
    }

    @Override
    public final void resetState() {
        try {
            if (packetLock.tryLock() || packetLock.tryLock(5000L, TimeUnit.MILLISECONDS)) {
                advance();
                (longPacketTimer = new LongPacketTimer()).start();
                logger.d(TAG, "timer = new LongPacketTimer start()");
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (packetLock.isHeldByCurrentThread()) packetLock.unlock();
        }
    }

    /**
     * Empties the old queue before replacing it, and resets completedStageCount only when an old
     * queue existed. totalStageCount is left for startPollStageQueue to set.
     */
    public final void renewStageQueue() {
        logger.d(TAG, "function = renewStageQueue()");
        Queue<ValriTec> queue = this.stagesQueue;
        if (queue != null) {
            queue.clear();
            completedStageCount = 0;
        }
        this.stagesQueue = new ConcurrentLinkedQueue<>();
    }

    @Override
    public final ReentrantLock getLock() {
        return stageLock;
    }

    /**
     * Reached from RetryTask and from LongPacketTimer once waiting has run out. Does nothing while
     * disconnected or between stages.
     */
    public final void retryAction() {
        logger.d(TAG, "function = retryAction()");
        if (!connection.isConnected()) {
            logger.d(TAG, "state = device is disconnected");
            return;
        }
        ValriTec stage = this.currentStage;
        if (stage == null) {
            logger.d(TAG, "state = mCurrentStage is null");
            return;
        }
        try {
            // A cancel stage that times out is not retried. The run is reported as cancelled by
            // the user.
            if (stage instanceof FotaCancelStage) {
                setVersion("FOTA Cancelled by User");
                setStatus(FotaStatus2.USER_CANCELED);
                connection.cancelSchedule("LorvevelFOTA");
                running = false;
                return;
            }
            // At the stage's retry limit the run fails with CMD_RETRY_FAIL and cancel reason 2.
            // Otherwise the schedule is cleared and prePoolCmdQueue is called on the same stage.
            if (stage.isRetryUpToLimit()) {
                setVersion(this.currentStage.getClass().getSimpleName() + " retry failed");
                setStatus(FotaStatus2.CMD_RETRY_FAIL);
                sendFotaCancel((byte) 2);
                connection.cancelSchedule("LorvevelFOTA");
                running = false;
            } else {
                connection.cancelSchedule("LorvevelFOTA");
                this.currentStage.prePoolCmdQueue();
            }
        } catch (Exception e) {
            logger.e(e);
        }
    }

    @Override
    public final int getProgress() {
        return 5000;
    }

    public final void sendFotaCancel(byte reason) {
        // Builds a cancel packet of type 90, id 7171 and payload {7, target, reason}, where target
        // is 3 for TWS and 1 otherwise. Reason 1 follows a stage error and reason 2 follows retry
        // exhaustion. Clearing the two flags first means a disconnect that follows is not handled
        // as a commit reboot or a role switch.
        int target = isTws ? 3 : 1;
        roleSwitching = false;
        isDoingCommit = false;
        BasePacket packet = new BasePacket((byte) 90, 7171, new byte[]{7, (byte) target, reason});
        connection.sendData(packet.getRaw());
    }

    @Override
    public final void setProgress(int txLevel) {
        this.txLevel = txLevel;
    }

    /**
     * Runs on the ping Timer thread every 9 s.
     */
    public final void sendPingReq() {
        logger.d(TAG, "function = sendPingReq()");
        if (!connection.isConnected()) {
            logger.d(TAG, "error = Device is disconnected, so stop the ping task");
            stopPingTimerTask();
            return;
        }
        // Once the counter from nextCounter passes 3, pinging stops with PING_FAIL. For example,
        // counts 1 to 3 send pings and count 4 fails. startPingTimerTask resets the counter.
        int noRespCount = TwsPingStage.nextCounter();
        if (noRespCount > 3L) {
            logger.d(TAG, "error = the No Resp Count of Ping: " + (noRespCount - 1) + " is out of limit");
            stopPingTimerTask();
            setStatus(FotaStatus2.PING_FAIL);
        } else {
            // Each ping replaces whatever stage is running with one ping stage, addressed with
            // byte 1 for TWS and 0 otherwise. lock() here waits without a time limit, unlike the
            // tryLock paths.
            stageLock.lock();
            try {
                ValriTec stage = this.currentStage;
                if (stage != null) {
                    stage.stop();
                }
                renewStageQueue();
                TwsPingStage pingStage;
                if (isTws) {
                    pingStage = new TwsPingStage(this, (byte) 1);
                } else {
                    pingStage = new TwsPingStage(this, (byte) 0);
                }
                stagesQueue.offer(pingStage);
                startPollStageQueue();
            } finally {
                stageLock.unlock();
            }
        }
    }

    @Override
    public final void setPaused(boolean flashAllowed) {
        this.flashAllowed = flashAllowed;
    }

    /**
     * Used only by startFota in background mode.
     */
    public final void setBatchSize(int columnCount) {
        this.columnCount = columnCount;
    }

    @Override
    public final void setErrorCode(byte role, short interval) {
        logger.d(TAG,
                String.format(Locale.US, "function = setErrorCode(%02X, %d)", role, interval));
        // The interval reaches ValriTec only in long-packet mode; listeners hear it in every
        // mode.
        if (isEnabled()) {
            ValriTec.setDelayMs(interval);
        }
        for (FotaEvents event : callbacks) {
            if (event != null) {
                event.onShortStatus(role, interval);
            }
        }
    }

    public void setBatteryThrd(int batteryThrd) {
        // Updates only the field. The DisplaySettings widths keep their earlier value.
        logger.d(TAG, "set battery thrd: " + batteryThrd);
        this.batteryThrd = batteryThrd;
    }

    /**
     * Looks up the linker's session for the address. When one exists, both listeners are
     * registered under TAG, the key that destroy removes. With no session, connection stays null
     * until startFota connects.
     */
    public final void bindFotaDevice(String deviceAddress) {
        this.deviceAddress = deviceAddress;
        Connection host = linker.getSession(deviceAddress);
        connection = host;
        if (host != null) {
            host.addHostStateListener(TAG, stateListener);
            connection.addHostPacketListener(TAG, packetListener);
        }
    }

    /**
     * The path is read only when a query result leads to flashing.
     */
    public final void setBinaryPath(String filePath) {
        this.filePath = filePath;
    }

    public final void setCmdWindow(int window) {
        cmdWindow = window;
    }

    /**
     * Sets the static ValriTec delay, so every instance is affected.
     */
    public final void setTransmitInterval(int interval) {
        ValriTec.setDelayMs(interval);
    }

    /**
     * Resets every per-run flag and counter, chooses background or foreground timing, then queries
     * at once if already connected or connects first. After a fresh connection the query starts
     * from onHostInitialized, because running is set before connecting.
     */
    public final void startFota(int batteryThrd, boolean backgroundMode, boolean isTws, boolean adaptive, int sizeKb) {
        logger.d(TAG, "function = start()");
        this.dualParams.width = batteryThrd;
        this.commitParams.width = batteryThrd;
        this.batteryThrd = batteryThrd;
        rhoCounter = 0;
        actingDualAction = FotaStep.UNKNOWN;
        actingSingleAction = FotaRecoveryStep.UNKNOWN;
        // sizeKb is in KiB. For example, 512 gives 524288 bytes, which is the default.
        chunkSize = sizeKb * 1024;
        this.isTws = isTws;
        cancelPending = false;
        isDoingCommit = false;
        roleSwitching = false;
        cancelledByDevice = false;
        isCommitRequested = false;
        BasePacket.setCheckChannelEnabled(false);
        adaptiveMode = false;
        // Background mode turns long-packet mode on, sets a command window of 3 and a 200 ms send
        // interval, and puts the same 200 in height. adaptive chooses RunMode.Adaptive instead of
        // Background.
        if (backgroundMode) {
            DisplaySettings single = this.commitParams;
            int columns = single.columns = columnCount;
            DisplaySettings dual = this.dualParams;
            dual.columns = columns;
            RunMode runMode;
            if (adaptive) {
                adaptiveMode = true;
                runMode = RunMode.Adaptive;
            } else {
                runMode = RunMode.Background;
            }
            single.theme = runMode;
            dual.theme = runMode;
            dual.height = 200;
            single.height = 200;
            setVerified(true);
            setCmdWindow(3);
            setTransmitInterval(200);
        } else {
            // Foreground mode turns long-packet mode off, with window 0, interval 0, height 0 and
            // two columns.
            DisplaySettings single = this.commitParams;
            single.columns = 2;
            DisplaySettings dual = this.dualParams;
            dual.columns = 2;
            RunMode runMode = single.theme = RunMode.Active;
            single.height = 0;
            dual.theme = runMode;
            dual.height = 0;
            setVerified(false);
            setCmdWindow(0);
            setTransmitInterval(0);
        }
        // An empty queue lets queryAfterConnected go ahead.
        renewStageQueue();
        running = true;
        if (linker.isConnected(deviceAddress)) {
            queryAfterConnected();
        } else {
            HashMap<String, HostStateListener> listeners = new HashMap<>();
            listeners.put(TAG, stateListener);
            deviceAddress = linkParam.getAddress();
            // linkParam must be a BleLink for GATT_LE and an SppLink otherwise, or the
            // cast throws ClassCastException.
            connection = linkParam.getLinkType() == LinkType.GATT_LE
                    ? linker.connectBle((BleLink) linkParam, listeners)
                    : linker.connectSpp((SppLink) linkParam, listeners);
            // Both listeners are also added on the returned connection under the TAG key that
            // destroy removes.
            Connection host = connection;
            if (host != null) {
                host.addHostStateListener(TAG, stateListener);
                connection.addHostPacketListener(TAG, packetListener);
            }
        }
    }

    /**
     * Moves from a finished transfer to the commit under stageLock. It stops ping, timers,
     * LongPacketTimer and schedule, resets rhoCounter so the commit gets a fresh attempt budget,
     * and marks the commit as requested so the reboot disconnect reconnects.
     */
    public final void startCommit(int batteryThrd) {
        logger.d(TAG, "function = startCommitProcess: batteryThrd: " + batteryThrd);
        try {
            if (stageLock.tryLock() || stageLock.tryLock(5000L, TimeUnit.MILLISECONDS)) {
                stopPingTimerTask();
                stopRetryTimers();
                advance();
                connection.cancelSchedule("LorvevelFOTA");
                rhoCounter = 0;
                isCommitRequested = true;
                if (isTws) {
                    startTwsCommit(batteryThrd);
                } else {
                    actingSingleAction = FotaRecoveryStep.Commit;
                    startSingleCommit(batteryThrd);
                }
                deviceRole = Role.AGENT;
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (stageLock.isHeldByCurrentThread()) stageLock.unlock();
        }
    }

    /**
     * Both streams are opened before any stage starts. A null partner path opens a second stream
     * on the agent file, so both roles get the same image. The static ValriTec settings are
     * applied before the null check and stay changed if it throws. An open failure is reported to
     * callbacks, and nothing starts.
     */
    public final void startDualFotaExt(String agentFilePath, String partnerFilePath, DisplaySettings params, int size) {
        logger.d(TAG, "function = startDualFotaExt(...); Ver:3.10.0.5");
        logger.d(TAG, "variable = agentFilePath: " + agentFilePath);
        logger.d(TAG, "variable = partnerFilePath: " + partnerFilePath);
        this.dualParams = params;
        cancelledByDevice = false;
        ValriTec.setDelayMs(params.height);
        ValriTec.setPollBatchSize(this.dualParams.rows);
        ValriTec.batchSize = this.dualParams.columns;
        ValriTec.setMaxBufferSize(size);
        if (agentFilePath == null) {
            throw new IllegalArgumentException("file path null");
        }
        Exception error;
        // Streams from an earlier run are closed before the fields are replaced.
        closeStreams();
        try {
            agentInputStream = new FileInputStream(new File(agentFilePath));
        } catch (Exception e) {
            error = e;
            logger.e(error);
            setVersion(error.getMessage());
            setStatus(FotaStatus2.EXCEPTION);
            return;
        }
        try {
            if (partnerFilePath != null) {
                this.partnerInputStream = new FileInputStream(new File(partnerFilePath));
            } else {
                this.partnerInputStream = new FileInputStream(new File(agentFilePath));
            }
        } catch (FileNotFoundException e) {
            error = e;
            error.printStackTrace();
            Streams.close(agentInputStream);
            setVersion(error.getMessage());
            return;
        }
        startTwsResumableEraseFotaV2StorageExt();
    }

    /**
     * Same flow as the path overload, but over in-memory images. Without a partner image, a second
     * ByteArrayInputStream over the agent array gives the partner its own read position.
     */
    public final void startDualFotaExt(byte[] agentFile, byte[] partnerFile, DisplaySettings params, int size) {
        cancelledByDevice = false;
        logger.d(TAG, "function = startDualFotaExt(...); Ver: 3.10.0.5");
        this.dualParams = params;
        ValriTec.setDelayMs(params.height);
        ValriTec.setPollBatchSize(this.dualParams.rows);
        ValriTec.batchSize = this.dualParams.columns;
        ValriTec.setMaxBufferSize(size);
        if (agentFile == null) {
            throw new IllegalArgumentException("file null");
        }
        agentInputStream = new ByteArrayInputStream(agentFile);
        if (partnerFile != null) {
            partnerInputStream = new ByteArrayInputStream(partnerFile);
        } else {
            partnerInputStream = new ByteArrayInputStream(agentFile);
        }
        startTwsResumableEraseFotaV2StorageExt();
    }

    /**
     * Stops any earlier ping first, so only one ping timer and one wake lock exist.
     */
    public final void startPingTimerTask() {
        logger.d(TAG, "function = startPingTimerTask()");
        try {
            if (stageLock.tryLock() || stageLock.tryLock(5000L, TimeUnit.MILLISECONDS)) {
                stopPingTimerTask();
                running = true;
                TwsPingStage.resetCounter();
                pingTimer = new Timer();
                pingTask = new PingTask();
                (wakeLock = ((PowerManager) context.getSystemService("power")).newWakeLock(1, "MyApp::MyWakelockTag"))
                        .acquire(600000L);
                logger.d(TAG, "acquire WakeLock");
                // The first ping goes after 9 s, then one every 9 s at a fixed rate.
                pingTimer.scheduleAtFixedRate(pingTask, 9000L, 9000L);
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (stageLock.isHeldByCurrentThread()) stageLock.unlock();
        }
    }

    /**
     * Needs a non-empty queue, because poll would return null and start would throw.
     * totalStageCount is taken before the head is removed, so it includes the stage that starts.
     */
    public final void startPollStageQueue() {
        logger.d(TAG, "function = startPollStagetQueue()");
        running = true;
        totalStageCount = stagesQueue.size();
        completedStageCount = 0;
        (currentStage = stagesQueue.poll()).start();
    }

    /**
     * Single-device flash list: inquiry, FOTA start, interval, erase status, compare, start
     * transaction, state writes 512 and 513 around erase, state 528, write, integrity check, state
     * 529 and a final state query.
     */
    public final void startResumableEraseProgramFotaV2StorageExt() {
        logger.d(TAG, "function = startResumableEraseProgramFotaV2StorageExt()");
        renewStageQueue();
        stagesQueue.offer(new InquiryValriTec(this));
        stagesQueue.offer(new FotaStartStage(this, false));
        stagesQueue.offer(new FotaIntervalStage(this, (byte) 0));
        ValriTec eraseStatusStage = new EraseStatusStage(this);
        ValriTec compareStage = new ComparePartitionStage(this);
        WriteStateStage state512Stage = new WriteStateStage(this, 512);
        EraseStage eraseStage = new EraseStage(this);
        WriteStateStage state513Stage = new WriteStateStage(this, 513);
        WriteStateStage state528Stage = new WriteStateStage(this, 528);
        WriteStage writeStage = new WriteStage(this);
        CheckIntegrityStage integrityStage = new CheckIntegrityStage(this, (byte) 0);
        WriteStateStage state529Stage = new WriteStateStage(this, 529);
        QueryStateStage queryStateStage = new QueryStateStage(this);
        // The erase-status stage can drop compare (Compare_stages) or compare, state 512 and erase
        // (CompareErase_stages). Compare can drop state 512 and erase (Erase_stages), or those
        // plus 513, 528 and write (All_stages).
        eraseStatusStage.addListener(ValriTec.StageType.Compare_stages, compareStage);
        ValriTec.StageType compareErase = ValriTec.StageType.CompareErase_stages;
        eraseStatusStage.addListener(compareErase, compareStage);
        eraseStatusStage.addListener(compareErase, state512Stage);
        eraseStatusStage.addListener(compareErase, eraseStage);
        ValriTec.StageType erase = ValriTec.StageType.Erase_stages;
        compareStage.addListener(erase, state512Stage);
        compareStage.addListener(erase, eraseStage);
        ValriTec.StageType all = ValriTec.StageType.All_stages;
        compareStage.addListener(all, state512Stage);
        compareStage.addListener(all, eraseStage);
        compareStage.addListener(all, state513Stage);
        compareStage.addListener(all, state528Stage);
        compareStage.addListener(all, writeStage);
        // Example: if compare completes with All_stages, what remains after it is start
        // transaction, integrity, state 529 and query state.
        stagesQueue.offer(eraseStatusStage);
        stagesQueue.offer(compareStage);
        stagesQueue.offer(new StartTransactionStage(this));
        stagesQueue.offer(state512Stage);
        stagesQueue.offer(eraseStage);
        stagesQueue.offer(state513Stage);
        stagesQueue.offer(state528Stage);
        stagesQueue.offer(writeStage);
        stagesQueue.offer(integrityStage);
        stagesQueue.offer(state529Stage);
        stagesQueue.offer(queryStateStage);
        startPollStageQueue();
    }

    /**
     * Cancels both retry timers first, so only one RetryTask is pending. If timerLock stays busy
     * for 3 s, no timer starts.
     */
    public final void startRespTimer(int timeout) {
        try {
            if (timerLock.tryLock() || timerLock.tryLock(3000L, TimeUnit.MILLISECONDS)) {
                stopRetryTimers();
                logger.d(TAG, "timer = startRespTimer(" + timeout + ")");
                (respTimer = new Timer()).schedule(new RetryTask(), timeout);
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (timerLock.isHeldByCurrentThread()) timerLock.unlock();
        }
    }

    @Override
    public final ValriTec.StageType getPhase() {
        return skipType;
    }

    /**
     * Replaces the queue with a single FotaCancelStage. If that stage times out, retryAction
     * reports USER_CANCELED.
     */
    public final void startSendCancelCmd(byte reason) {
        logger.d(TAG, "function = startSendCancelCmd()");
        cancelledByDevice = false;
        renewStageQueue();
        stagesQueue.offer(new FotaCancelStage(this, isTws, reason));
        startPollStageQueue();
    }

    @Override
    public final void setActive(boolean isRight) {
        agentIsRight = isRight;
        if (roleSwitching && previousAgentRight != isRight) {
            roleSwitching = false;
            notifyRoleSwitched();
        }
        notifyAgentIsRight(isRight);
    }

    /**
     * Chooses what a stage that received a response but has not completed sends next.
     */
    public final void actionAfterStageNotCompleted(int respType) {
        logger.d(TAG, "function = actionAfterStageNotCompleted(" + respType + ")");
        // With no commands left to send, the stage is waiting only on answers. After retryDelay
        // (9000 ms), RetryTask checks whether it completed.
        if (currentStage.isCmdQueueEmpty()) {
            logger.d(TAG, "state = mCurrentStage isCmdQueueEmpty");
            (retryTimer = new Timer()).schedule(new RetryTask(), retryDelay);
        } else {
            // In long-packet mode the next batch goes out only when no response is outstanding,
            // and the LongPacketTimer is stopped because the answers came in time.
            if (longPacketMode) {
                logger.d(TAG, "state = LongPacketMode");
                if (currentStage.getWaitingRespCount() != 0) {
                    logger.d(TAG, "state = WaitingRespCount= " + currentStage.getWaitingRespCount());
                    return;
                }
                advance();
                logger.d(TAG, "state = send next LongPacket cmd");
            } else {
                // Otherwise one command goes out per response, and only when the response type
                // matches the stage's getRespType.
                if (respType != currentStage.getRespType()) {
                    return;
                }
                logger.d(TAG, "state = send next cmd");
            }
            currentStage.pollCmdQueue();
        }
    }

    /**
     * Single-device commit: an optional battery read, then CommitStage, started directly without
     * going through startPollStageQueue.
     */
    public final void startSingleCommit(int threshold) {
        logger.d(TAG, "function = startSingleCommit(" + threshold + ")");
        cancelledByDevice = false;
        isDoingCommit = true;
        commitParams.width = threshold;
        batteryThrd = threshold;
        renewStageQueue();
        if (batteryThrd >= 0) {
            stagesQueue.offer(new TwsGetBatteryStage(this, (byte) 0));
        }
        stagesQueue.offer(new CommitStage(this));
        totalStageCount = stagesQueue.size();
        (currentStage = stagesQueue.poll()).start();
        // rhoCounter counts commit and role-switch attempts together. RetryTask fails the commit
        // once it exceeds 3.
        rhoCounter++;
    }

    @Override
    public final void appendData(byte[] version) {
        agentVersion = ByteUtils.bytesToAscii(version);
        for (FotaEvents event : callbacks) {
            if (event != null) {
                event.onStatusText(Role.AGENT.getId(), agentVersion);
            }
        }
    }

    /**
     * Stops pinging before cancelling, so no ping stage replaces the cancel.
     */
    public final void cancel() {
        logger.d(TAG, "function = cancel()");
        stopPingTimerTask();
        cancelFota(isTws);
    }

    /**
     * Applies the DisplaySettings to the static ValriTec settings: height becomes the delay, rows
     * the poll batch size and columns the batch size. An image that cannot be opened is reported
     * as EXCEPTION and nothing starts.
     */
    public final void startSingleFotaExt(String path, DisplaySettings params, int size) {
        cancelledByDevice = false;
        logger.d(TAG, "state = startSingleFotaExt Ver: 3.10.0.5");
        this.commitParams = params;
        ValriTec.setDelayMs(params.height);
        ValriTec.setPollBatchSize(params.rows);
        ValriTec.setMaxBufferSize(size);
        ValriTec.batchSize = params.columns;
        closeStreams();
        try {
            agentInputStream = new FileInputStream(new File(path));
        } catch (FileNotFoundException e) {
            logger.e(e);
            setVersion(e.getMessage());
            setStatus(FotaStatus2.EXCEPTION);
            return;
        }
        startResumableEraseProgramFotaV2StorageExt();
    }

    @Override
    public final boolean isEnabled() {
        return longPacketMode;
    }

    /**
     * Synchronized so concurrent cancels do not both schedule a CancelTask. Ignored while a commit
     * is in progress.
     */
    public final synchronized void cancelFota(boolean isTws) {
        logger.d(TAG, "function = cancelFota(" + isTws + ")");
        if (isDoingCommit) {
            logger.d(TAG, "variable = mIsDoingCommit: " + isDoingCommit);
            return;
        }
        logger.d("", "fota_step = cancel FOTA");
        // During a role switch the link can drop, so the cancel is deferred to onHostInitialized
        // and CancelTask will send nothing.
        if (roleSwitching) {
            cancelPending = true;
        }
        advance();
        stopRetryTimers();
        Timer timer = cancelTimer;
        if (timer != null) {
            timer.cancel();
            cancelTimer = null;
            logger.d(TAG, "state = cancel mTimerSendCancelCmd");
        }
        if (currentStage != null) {
            logger.d(TAG, "state = stopping: " + currentStage.getClass().getSimpleName());
            currentStage.stop();
        }
        Queue<ValriTec> queue = this.stagesQueue;
        if (queue != null) {
            queue.clear();
        }
        this.isTws = isTws;
        logger.d(TAG, "state = mTimerSendCancelCmd delay 2000ms");
        (cancelTimer = new Timer()).schedule(new CancelTask(), 2000L);
    }

    /**
     * In-memory variant of the single flash. It does not close earlier streams or reset
     * cancelledByDevice.
     */
    public final void startSingleFotaExt(byte[] file, DisplaySettings params, int size) {
        logger.d(TAG, "state = startSingleFotaExt Ver: 3.10.0.5");
        this.commitParams = params;
        ValriTec.setDelayMs(params.height);
        ValriTec.setPollBatchSize(params.rows);
        ValriTec.setMaxBufferSize(size);
        ValriTec.batchSize = params.columns;
        if (file == null) {
            throw new IllegalArgumentException("file null");
        }
        agentInputStream = new ByteArrayInputStream(file);
        startResumableEraseProgramFotaV2StorageExt();
    }

    @Override
    public final int getPartnerStartAddress() {
        return txLevel;
    }

    /**
     * Stops ping and its wake lock, the timers, the LongPacketTimer and the streams, and detaches
     * both listeners. No disconnect call is made.
     */
    public final void destroy() {
        logger.d(TAG, "function = destroy()");
        stopPingTimerTask();
        running = false;
        stopRetryTimers();
        advance();
        closeStreams();
        Connection host = connection;
        if (host != null) {
            host.removeHostStateListener(TAG);
            connection.removeHostPacketListener(TAG);
        }
    }

    private void closeStreams() {
        Streams.close(agentInputStream);
        Streams.close(partnerInputStream);
    }

    /**
     * Runs on a new thread, so the caller is not held by the 100 ms wait. The queue is cleared
     * first because queryAfterConnected returns early while stages remain.
     */
    public final void queryAfterDelay() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {
                    FotaManager.this.logger.e(e);
                }
                Queue<ValriTec> queue = FotaManager.this.stagesQueue;
                if (queue != null) {
                    queue.clear();
                    FotaManager.this.currentStage = null;
                }
                FotaManager.this.queryAfterConnected();
            }
        }).start();
    }

    @Override
    public final DisplaySettings getSegment() {
        return commitParams;
    }

    /**
     * Starts a role switch with a single RoleSwitchStage. The switch ends through an RHO-done
     * packet, setActive or reinitialization.
     */
    public final void doRoleSwitch() {
        logger.d(TAG, "function = doRoleSwitch()");
        cancelledByDevice = false;
        roleSwitching = true;
        previousAgentRight = agentIsRight;
        rhoCounter++;
        renewStageQueue();
        // The fourth attempt fails with RHO_FAIL. The queue has already been renewed empty, so
        // nothing more runs.
        if (rhoCounter > 3) {
            roleSwitching = false;
            setVersion("RHO more than 3 times");
            setStatus(FotaStatus2.RHO_FAIL);
            return;
        }
        stagesQueue.offer(new RoleSwitchStage(this));
        startPollStageQueue();
    }

    /**
     * TWS commit: battery reads for both roles unless the threshold is negative, then
     * TwsCommitStage.
     */
    public final void startTwsCommit(int threshold) {
        logger.d(TAG, "function = startTwsCommit(" + threshold + ")");
        cancelledByDevice = false;
        isDoingCommit = true;
        dualParams.width = threshold;
        batteryThrd = threshold;
        renewStageQueue();
        if (batteryThrd >= 0) {
            stagesQueue.offer(new TwsGetBatteryStage(this, (byte) 0));
            stagesQueue.offer(new TwsGetBatteryStage(this, (byte) 1));
        }
        stagesQueue.offer(new TwsCommitStage(this));
        totalStageCount = stagesQueue.size();
        (currentStage = stagesQueue.poll()).start();
        rhoCounter++;
    }

    @Override
    public final void advance() {
        try {
            if (packetLock.tryLock() || packetLock.tryLock(5000L, TimeUnit.MILLISECONDS)) {
                Thread thread = longPacketTimer;
                if (thread != null && thread.isAlive()) {
                    longPacketTimer.interrupt();
                    longPacketTimer = null;
                    logger.d(TAG, "mTimerForLongPacket = null");
                }
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (packetLock.isHeldByCurrentThread()) packetLock.unlock();
        }
    }

    /**
     * Queues only the agent version read. getTwsFwVersion also reads the partner version.
     */
    public final void getSingleFwVersion() {
        cancelledByDevice = false;
        logger.d(TAG, "function = getSingleFwVersion()");
        renewStageQueue();
        BasePacket.setCheckChannelEnabled(false);
        stagesQueue.offer(new GetVersionStage(this, Role.AGENT.getId()));
        startPollStageQueue();
    }

    /**
     * TWS flash list: partition query, start, interval, erase status, compare, agent and partner
     * transactions, state 768 for both, erase, state 769 for both, agent 784, write, agent
     * integrity, agent 785, partner integrity, partner 785, and query state.
     */
    public final void startTwsResumableEraseFotaV2StorageExt() {
        logger.d(TAG, "function = startTwsResumableEraseFotaV2StorageExt()");
        renewStageQueue();
        stagesQueue.offer(new TwsQueryPartitionStage(this));
        stagesQueue.offer(new FotaStartStage(this, true));
        stagesQueue.offer(new FotaIntervalStage(this, (byte) 0));
        ValriTec eraseStatusStage = new TwsGetEraseStatusExtStage(this);
        ValriTec compareStage = new TwsCompareStage(this);
        StartTransactionStage startTransactionStage = new StartTransactionStage(this);
        TwsStartTransactionStage partnerStartTransactionStage = new TwsStartTransactionStage(this);
        WriteStateStage agentState768Stage = new WriteStateStage(this, 768);
        TwsWriteStateStage partnerState768Stage = new TwsWriteStateStage(this, 768);
        EraseFlashStage eraseStage = new EraseFlashStage(this);
        WriteStateStage agentState769Stage = new WriteStateStage(this, 769);
        TwsWriteStateStage partnerState769Stage = new TwsWriteStateStage(this, 769);
        WriteStateStage agentState784Stage = new WriteStateStage(this, 784);
        TwsWriteFlashStage writeStage = new TwsWriteFlashStage(this);
        ValriTec agentIntegrityStage = new CheckIntegrityStage(this, (byte) 0);
        WriteStateStage agentState785Stage = new WriteStateStage(this, 785);
        ValriTec partnerIntegrityStage = new CheckIntegrityStage(this, (byte) 1);
        TwsWriteStateStage partnerState785Stage = new TwsWriteStateStage(this, 785);
        TwsQueryStateStage queryStateStage = new TwsQueryStateStage(this);
        // A completed agent or partner integrity check can drop the partner integrity check and
        // the partner's 785 write.
        ValriTec.StageType integrity = ValriTec.StageType.WritePartnerStateCheckIntegrity_stages;
        agentIntegrityStage.addListener(integrity, partnerIntegrityStage);
        agentIntegrityStage.addListener(integrity, partnerState785Stage);
        partnerIntegrityStage.addListener(integrity, partnerState785Stage);
        ValriTec.StageType compare = ValriTec.StageType.Compare_stages;
        // Erase status with Compare_stages drops compare, the agent transaction and agent 768 and
        // 769. With CompareErase_stages it drops compare, the partner transaction, erase and the
        // 768 and 769 writes for both roles.
        eraseStatusStage.addListener(compare, compareStage);
        eraseStatusStage.addListener(compare, startTransactionStage);
        eraseStatusStage.addListener(compare, agentState768Stage);
        eraseStatusStage.addListener(compare, agentState769Stage);
        ValriTec.StageType compareErase = ValriTec.StageType.CompareErase_stages;
        eraseStatusStage.addListener(compareErase, compareStage);
        eraseStatusStage.addListener(compareErase, partnerStartTransactionStage);
        eraseStatusStage.addListener(compareErase, agentState768Stage);
        eraseStatusStage.addListener(compareErase, partnerState768Stage);
        eraseStatusStage.addListener(compareErase, eraseStage);
        eraseStatusStage.addListener(compareErase, agentState769Stage);
        eraseStatusStage.addListener(compareErase, partnerState769Stage);
        ValriTec.StageType erase = ValriTec.StageType.Erase_stages;
        // Compare with Erase_stages drops the partner transaction, erase and both roles' 768 and
        // 769 writes.
        compareStage.addListener(erase, partnerStartTransactionStage);
        compareStage.addListener(erase, agentState768Stage);
        compareStage.addListener(erase, partnerState768Stage);
        compareStage.addListener(erase, eraseStage);
        compareStage.addListener(erase, agentState769Stage);
        compareStage.addListener(erase, partnerState769Stage);
        ValriTec.StageType clientErase = ValriTec.StageType.Client_Erase_stages;
        // Example: compare reporting Client_Erase_stages removes only the partner transaction and
        // the partner's 768 and 769 writes, so the agent erases alone.
        compareStage.addListener(clientErase, partnerStartTransactionStage);
        compareStage.addListener(clientErase, partnerState768Stage);
        compareStage.addListener(clientErase, partnerState769Stage);
        ValriTec.StageType all = ValriTec.StageType.All_stages;
        // All_stages drops everything from the partner transaction through write, keeping the
        // agent transaction, the integrity checks, the 785 writes and the query.
        // Sinlge_StateUpdate_stages drops the agent transaction and agent 768 and 769.
        compareStage.addListener(all, partnerStartTransactionStage);
        compareStage.addListener(all, agentState768Stage);
        compareStage.addListener(all, partnerState768Stage);
        compareStage.addListener(all, eraseStage);
        compareStage.addListener(all, agentState769Stage);
        compareStage.addListener(all, partnerState769Stage);
        compareStage.addListener(all, agentState784Stage);
        compareStage.addListener(all, writeStage);
        ValriTec.StageType stateUpdate = ValriTec.StageType.Sinlge_StateUpdate_stages;
        compareStage.addListener(stateUpdate, startTransactionStage);
        compareStage.addListener(stateUpdate, agentState768Stage);
        compareStage.addListener(stateUpdate, agentState769Stage);
        // The queue order here is the run order. The listener lists above only remove entries and
        // never reorder them.
        stagesQueue.offer(eraseStatusStage);
        stagesQueue.offer(compareStage);
        stagesQueue.offer(startTransactionStage);
        stagesQueue.offer(partnerStartTransactionStage);
        stagesQueue.offer(agentState768Stage);
        stagesQueue.offer(partnerState768Stage);
        stagesQueue.offer(eraseStage);
        stagesQueue.offer(agentState769Stage);
        stagesQueue.offer(partnerState769Stage);
        stagesQueue.offer(agentState784Stage);
        stagesQueue.offer(writeStage);
        stagesQueue.offer(agentIntegrityStage);
        stagesQueue.offer(agentState785Stage);
        stagesQueue.offer(partnerIntegrityStage);
        stagesQueue.offer(partnerState785Stage);
        stagesQueue.offer(queryStateStage);
        startPollStageQueue();
    }

    @Override
    public final void recordResult(byte role, int level) {
        logger.d(TAG, "function = recordResult(" + ByteUtils.byteToHex(role) + "; " + level + ")");
        for (FotaEvents event : callbacks) {
            if (event != null) {
                event.onStatusCode(role, level);
            }
        }
    }

    // Erase takes the first part of the progress bar and programming the rest, weighted by their counts.
    public final ProgressRange getProgressRange(ValriTec stage) {
        int eraseCount = ValriTec.eraseTaskCount;
        int erasePercent;
        // Erase gets its own share only above 20 erase tasks. Example: 30 erase and 70 write tasks
        // give 30 / 100 * 100 = 30, so erase covers 0 to 30, write starts at 30 with a span of 69,
        // and the integrity check covers 99 to 100.
        if (eraseCount > 20) {
            float count = eraseCount;
            erasePercent = (int) (count / (ValriTec.writeTaskCount + count) * 100.0F);
        } else {
            erasePercent = 0;
        }
        // With 20 or fewer erase tasks, erase stages fall through to the -1 range and report
        // nothing, and write spans 0 to 99.
        if (stage instanceof EraseFlashStage && ValriTec.eraseTaskCount > 20) {
            return new ProgressRange(0, erasePercent);
        }
        if (stage instanceof TwsWriteFlashStage) {
            return new ProgressRange(erasePercent, 99 - erasePercent);
        }
        if (stage instanceof CheckIntegrityStage) {
            return new ProgressRange(99, 1);
        }
        if (stage instanceof EraseStage && ValriTec.eraseTaskCount > 20) {
            return new ProgressRange(0, erasePercent);
        }
        if (stage instanceof WriteStage) {
            return new ProgressRange(erasePercent, 99 - erasePercent);
        }
        return new ProgressRange(-1, 0);
    }

    /**
     * Also stops the current stage, so stopping ping ends a ping stage in flight. The wake lock is
     * released only if it is still held.
     */
    public final void stopPingTimerTask() {
        logger.d(TAG, "function = stopPingTimerTask()");
        try {
            if (stageLock.tryLock() || stageLock.tryLock(5000L, TimeUnit.MILLISECONDS)) {
                ValriTec stage = this.currentStage;
                if (stage != null) {
                    stage.stop();
                }
                Timer timer = this.pingTimer;
                if (timer != null) {
                    timer.cancel();
                    this.pingTimer = null;
                    connection.cancelSchedule("LorvevelFOTA");
                }
                TimerTask task = this.pingTask;
                if (task != null) {
                    task.cancel();
                    this.pingTask = null;
                }
                if (wakeLock != null) {
                    logger.d(TAG, "release WakeLock");
                    if (wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                    wakeLock = null;
                }
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (stageLock.isHeldByCurrentThread()) stageLock.unlock();
        }
    }

    @Override
    public final void setTimeout(int totalSize) {
        this.totalSize = totalSize;
    }

    /**
     * Reads both roles' firmware versions and nothing else.
     */
    public final void getTwsFwVersion() {
        cancelledByDevice = false;
        logger.d(TAG, "function = getTwsFwVersion()");
        renewStageQueue();
        BasePacket.setCheckChannelEnabled(false);
        stagesQueue.offer(new GetVersionStage(this, Role.AGENT.getId()));
        stagesQueue.offer(new GetVersionStage(this, Role.PARTNER.getId()));
        startPollStageQueue();
    }

    /**
     * Cancels both timers under timerLock. If the lock is busy for 3 s, they are left running.
     */
    public final void stopRetryTimers() {
        try {
            if (timerLock.tryLock() || timerLock.tryLock(3000L, TimeUnit.MILLISECONDS)) {
                Timer timer = retryTimer;
                if (timer != null) {
                    timer.cancel();
                    retryTimer = null;
                    logger.d(TAG, "timer = cancel mTimerForRetryTask");
                }
                Timer timer1 = respTimer;
                if (timer1 != null) {
                    timer1.cancel();
                    respTimer = null;
                    logger.d(TAG, "timer = cancel mTimerForRspTimeout");
                }
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (timerLock.isHeldByCurrentThread()) timerLock.unlock();
        }
    }

    @Override
    public final DisplaySettings getPayload() {
        return dualParams;
    }

    /**
     * Decides the next single-device step from historyState, on the main looper after 1 s.
     */
    public final void handleQueriedStates() {
        logger.d(TAG, "function = handleQueriedStates()");
        logger.d(TAG, "state = historyState: " + historyState);
        running = false;
        isCommitRequested = false;
        // The state is captured now, so the decision uses the value that arrived even if
        // historyState changes during the delay.
        int state = historyState;
        new Handler(this.linker.getAppContext().getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (state != 529) {
                    FotaManager.this.logger.d(TAG, "state = mActingSingleAction: " + FotaManager.this.actingSingleAction);
                    FotaManager.this.logger.d(TAG, "state = mIsDoingCommit: " + FotaManager.this.isDoingCommit);
                    FotaRecoveryStep startFota = FotaRecoveryStep.StartFota;
                    // After a flash run the query returns here with StartFota already recorded.
                    // Returning stops the run from restarting itself.
                    if (startFota == FotaManager.this.actingSingleAction) {
                        return;
                    }
                    // A commit in progress ends here: 257 counts as success and any other state as
                    // COMMIT_FAIL, and the file sources are dropped.
                    if (FotaManager.this.isDoingCommit) {
                        FotaManager.this.running = false;
                        FotaManager.this.isDoingCommit = false;
                        FotaManager.this.filePath = null;
                        FotaManager.this.binaryFile = null;
                        FotaManager.this.actingSingleAction = FotaRecoveryStep.UNKNOWN;
                        FotaManager.this.logger.d(TAG, "state = mActingSingleAction: " + FotaManager.this.actingSingleAction);
                        if (state == 257) {
                            FotaManager.this.notifyCommitSucceeded();
                        } else {
                            FotaManager.this.notifyError(FotaStatus2.COMMIT_FAIL);
                        }
                        return;
                    }
                    // The first query of a run records StartFota and flashes from filePath, or
                    // else binaryFile.
                    FotaManager.this.actingSingleAction = startFota;
                    if (!FotaManager.this.flashAllowed) {
                        FotaManager.this.logger.d(TAG, "state = mIsFlashOperationAllowed: " + FotaManager.this.flashAllowed);
                        return;
                    }
                    String path = FotaManager.this.filePath;
                    if (path != null) {
                        FotaManager.this.startSingleFotaExt(path, FotaManager.this.commitParams, FotaManager.chunkSize);
                        return;
                    }
                    byte[] file = FotaManager.this.binaryFile;
                    if (file != null) {
                        FotaManager.this.startSingleFotaExt(file, FotaManager.this.commitParams, FotaManager.chunkSize);
                        return;
                    }
                    FotaManager.this.logger.d(TAG, "state = Both mFilePath and mBinayFile are null");
                } else {
                    // State 529 leads to periodic pinging and onTransferCompleted.
                    FotaManager.this.startPingTimerTask();
                    for (FotaListener listener : FotaManager.this.appListeners) {
                        if (listener != null) {
                            listener.onTransferCompleted();
                        }
                    }
                }
            }
        }, 1000L);
    }

    @Override
    public final int getTotalSize() {
        return totalSize;
    }

    /**
     * Decision table: agent 785 and partner 785 commit after a flash run; agent 785 alone after a
     * flash run switches roles; every other case asks for StartFota, which notifyDualAction
     * ignores when StartFota is already recorded.
     */
    public final void handleTwsQueriedStates() {
        logger.d(TAG, "function = handleTwsQueriedStates()");
        logger.d(TAG, "state = mAgentFotaState: " + agentFotaState);
        logger.d(TAG, "state = mPartnerFotaState: " + partnerFotaState);
        running = false;
        isCommitRequested = false;
        if (agentFotaState == 785) {
            if (partnerFotaState == 785) {
                if (actingDualAction == FotaStep.StartFota) {
                    notifyDualAction(FotaStep.TwsCommit);
                    return;
                }
            } else if (actingDualAction == FotaStep.StartFota) {
                running = true;
                notifyDualAction(FotaStep.RoleSwitch);
                return;
            }
            notifyDualAction(FotaStep.StartFota);
            return;
        }
        notifyDualAction(FotaStep.StartFota);
    }

    @Override
    public final void setOption(Role role) {
        FotaManager.deviceRole = role;
    }

    /**
     * Must run before addCallback, because it creates the callbacks list.
     */
    public final void initLinker(LorvevelLinker linker) {
        this.linker = linker;
        callbacks = new LinkedList<>();
    }

    @Override
    public final void setStatus(FotaStatus2 error) {
        logger.d(TAG, "function = notifyErrorCode");
        notifyError(error);
    }

    /**
     * Matches packet type 90 with id 7171 and reads sender, recipient and reason from bytes 6 to
     * 8.
     */
    public final boolean handleDeviceCancel(int raceId, byte[] packet, int raceType) {
        if (raceType == 90 && raceId == 7171) {
            byte sender = packet[6];
            byte recipient = packet[7];
            byte reason = packet[8];
            String detail = String.format("sender:%02X; recipient:%02X; reason:%02X", sender, recipient, reason);
            logger.d(TAG,
                    "notify = Device Cancel FOTA, race_id = 0x" + ByteUtils.shortToHex((short) raceId) + ", race_type = 0x"
                    + ByteUtils.byteToHex((byte) raceType) + ", variable = " + detail);
            setVersion(detail);
            // Acknowledges with type 91 and payload {0}, stops the stage and clears the queue,
            // then echoes sender, recipient and reason in a type 93 packet.
            BasePacket ack = new BasePacket((byte) 91, 7171, new byte[]{0});
            connection.sendData(ack.getRaw());
            ValriTec stage = this.currentStage;
            if (stage != null) {
                stage.stop();
            }
            stagesQueue.clear();
            BasePacket notification = new BasePacket((byte) 93, 7171, new byte[]{sender, recipient, reason});
            connection.sendData(notification.getRaw());
            // Reason 0 maps to DEVICE_CANCELLED, 1 to FAIL, 2 to TIMEOUT, 3 to PartnerLoss, 4 to
            // NOT_ALLOWED, and any other value to the unknown-reason status.
            setStatus(reason != 0
                    ? reason != 1
                    ? reason != 2
                    ? reason != 3
                    ? reason != 4 ? FotaStatus2.FotaCanceled_ByDevice_UnKnownReason : FotaStatus2.Device_Cancelled_FOTA_NOT_ALLOWED
                    : FotaStatus2.Device_Cancelled_PartnerLoss : FotaStatus2.Device_Cancelled_FOTA_TIMEOUT
                    : FotaStatus2.Device_Cancelled_FOTA_FAIL : FotaStatus2.DEVICE_CANCELLED);
            return true;
        }
        return false;
    }

    @Override
    public final boolean isReady() {
        return adaptiveMode;
    }

    public final boolean handleRhoDone(int raceId, byte[] packet, int raceType) {
        if (raceType == 90 && raceId == 2304) {
            // The 16-bit word in bytes 6 and 7 must equal 20 before the result byte is read.
            if (ByteUtils.bytesToInt16(packet[7], packet[6]) != 20) {
                logger.d(TAG, "state = module is not 20");
                return false;
            }
            byte result = packet[8];
            byte agentChannel = packet[9];
            logger.d(TAG,
                    "notify = RhoDone, race_id = 0x" + ByteUtils.shortToHex((short) raceId) + ", race_type = 0x"
                    + ByteUtils.byteToHex((byte) raceType) + ", variable = result: " + ByteUtils.byteToHex(result)
                    + "; agentChannel: " + ByteUtils.byteToHex(agentChannel));
            // Only result 0 counts as done. A nonzero result returns false, so the packet goes on
            // to the normal handling.
            if (result == 0) {
                disconnectLatch.countDown();
                notifyRoleSwitched();
                return true;
            }
        }
        return false;
    }

    @Override
    public final void waitForDisconnect() {
        disconnectLatch = new CountDownLatch(1);
        try {
            disconnectLatch.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            logger.e(e);
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public final void setVersion(String message) {
        logger.d("", "fota_step = Error, error = " + message);
        for (FotaEvents event : callbacks) {
            if (event != null) {
                event.onErrorMessage(message);
            }
        }
    }

    /**
     * Forwards the agent side to every callback's onEnabledChanged.
     */
    public final void notifyAgentIsRight(boolean isRight) {
        logger.d(TAG, "function = notifyAgentIsRight(" + isRight + ")");
        for (FotaEvents event : callbacks) {
            if (event != null) {
                event.onEnabledChanged(isRight);
            }
        }
    }

    @Override
    public final void setPayload(byte[] state) {
        String stateText = ByteUtils.singleStateToString(state);
        logger.d("", "fota_step = agent state: " + stateText);
        notifyStateDetail(Role.AGENT.getId(), stateText, ByteUtils.bytesToU16(state[1], state[0]));
        int low = state[0] & 0xff;
        this.historyState = (state[1] & 0xff) << 8 | low;
        handleQueriedStates();
    }

    /**
     * Forwards the text to every callback's onVersionReceived.
     */
    public final void notifyAppListenerCompleted(String message) {
        logger.d(TAG, "function = notifyAppListenerCompleted(" + message + ")");
        for (FotaEvents event : callbacks) {
            if (event != null) {
                event.onVersionReceived(message);
            }
        }
    }

    @Override
    public final Connection getConnection() {
        return connection;
    }

    // Hook called once the host is initialized; does nothing by default.
    public void onHostReady() {}

    @Override
    public final int getIndex() {
        return pingLevel;
    }

    /**
     * Reports a successful commit through onDeviceRebooted.
     */
    public final void notifyCommitSucceeded() {
        for (FotaListener listener : appListeners) {
            if (listener != null) {
                listener.onDeviceRebooted();
            }
        }
    }

    @Override
    public final void setIndex(int pingLevel) {
        this.pingLevel = pingLevel;
    }

    /**
     * Reports a disconnect during a commit through onCompleted.
     */
    public final void notifyDeviceRebooting() {
        for (FotaListener listener : appListeners) {
            if (listener != null) {
                listener.onCompleted();
            }
        }
    }

    @Override
    public final int getCount() {
        return transferredSize;
    }

    /**
     * The message is only logged. Listeners receive onFailed with INTERRUPTED.
     */
    public final void notifyAppListenerInterrupted(String message) {
        logger.d(TAG, "function = notifyAppListenerInterrupted, variable = " + message);
        for (FotaListener listener : appListeners) {
            if (listener != null) {
                listener.onFailed(FotaStatus2.INTERRUPTED);
            }
        }
    }

    @Override
    public final void setVerified(boolean longPacketMode) {
        this.longPacketMode = longPacketMode;
    }

    /**
     * Maps a stage's task counts onto the overall bar. Erase and write stages measure against the
     * global task totals, so tasks outside this stage's own count are counted as done.
     */
    public final void notifyProgress(Role role, ValriTec stage, int completedCount, int totalCount) {
        ProgressRange range = getProgressRange(stage);
        int start = range.start;
        if (start < 0) {
            return;
        }
        int stageTotal;
        float base;
        float done;
        float count;
        if (!(stage instanceof EraseFlashStage)) {
            if (!(stage instanceof TwsWriteFlashStage)) {
                if (stage instanceof EraseStage) {
                    stageTotal = ValriTec.eraseTaskCount;
                    base = start;
                    done = completedCount + (stageTotal - totalCount);
                    count = stageTotal;
                } else if (!(stage instanceof WriteStage)) {
                    base = start;
                    done = completedCount;
                    count = totalCount;
                } else {
                    stageTotal = ValriTec.writeTaskCount;
                    base = start;
                    done = completedCount + (stageTotal - totalCount);
                    count = stageTotal;
                }
            } else {
                stageTotal = ValriTec.writeTaskCount;
                base = start;
                done = completedCount + (stageTotal - totalCount);
                count = stageTotal;
            }
        } else {
            stageTotal = ValriTec.eraseTaskCount;
            base = start;
            done = completedCount + (stageTotal - totalCount);
            count = stageTotal;
        }
        // Example: with erase share 30, a WriteStage with writeTaskCount 70, totalCount 50 and
        // completedCount 10 gives done = 10 + 20 = 30 and progress = 30 + 30 / 70 * 69 = 59.
        int progress = (int) (base + done / count * range.span);
        logger.d(TAG, "state = over-all progress: " + progress + "; " + stage.getClass().getSimpleName());
        FotaStep action = actingDualAction;
        // Progress is sent only during a flash or TWS commit action. Queries and pings stay
        // silent.
        if (action == FotaStep.StartFota || action == FotaStep.TwsCommit
                || actingSingleAction == FotaRecoveryStep.StartFota) {
            for (FotaListener listener : appListeners) {
                if (listener != null) {
                    listener.onProgressChanged(progress, role);
                }
            }
        }
    }

    @Override
    public final InputStream getResponseStream() {
        return partnerInputStream;
    }

    public final void notifyAbnormallyDisconnected() {
        notifyError(FotaStatus2.ABNORMALLY_DISCONNECTED);
    }

    @Override
    public final int getChecksum() {
        logger.d(TAG, "function = getChecksum()");
        logger.d(TAG, "variable = mBatteryThrd: " + batteryThrd);
        return batteryThrd;
    }

    /**
     * Forwards the text to every callback's onInfoMessage.
     */
    public final void notifyAppListenerStatus(String message) {
        logger.d(TAG, "function = notifyAppListnerStatus(" + message + ")");
        for (FotaEvents event : callbacks) {
            if (event != null) {
                event.onInfoMessage(message);
            }
        }
    }

    @Override
    public final boolean isComplete() {
        return agentIsRight;
    }

    /**
     * Carries out the TWS action chosen by handleTwsQueriedStates.
     */
    public final void notifyDualAction(FotaStep action) {
        logger.d(TAG, "function = notifyDualAction()");
        logger.d(TAG, "state = actionEnum: " + action);
        logger.d(TAG, "state = mActingDualAction: " + actingDualAction);
        logger.d(TAG, "state = mIsDoingCommit: " + isDoingCommit);
        FotaStep startFota = FotaStep.StartFota;
        FotaStep current = actingDualAction;
        // A second StartFota request while one is recorded is ignored, which ends the query that
        // follows a flash run.
        if (startFota == current && startFota == action) {
            return;
        }
        // A TWS commit ends here: both states 257 mean success, anything else is COMMIT_FAIL, and
        // the file sources are dropped.
        if (isDoingCommit && FotaStep.TwsCommit == current) {
            running = false;
            isDoingCommit = false;
            filePath = null;
            binaryFile = null;
            actingDualAction = FotaStep.UNKNOWN;
            logger.d(TAG, "state = mActingDualAction: " + actingDualAction);
            if (agentFotaState == 257 && partnerFotaState == 257) {
                notifyCommitSucceeded();
            } else {
                notifyError(FotaStatus2.COMMIT_FAIL);
            }
            return;
        }
        actingDualAction = action;
        if (!flashAllowed) {
            logger.d(TAG, "error = mIsFlashOperationAllowed: " + flashAllowed);
            return;
        }
        // The action runs on the main looper after 1 s.
        new Handler(this.linker.getAppContext().getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (FotaStep.StartFota == action) {
                    String path = FotaManager.this.filePath;
                    if (path != null) {
                        // The partner path is null, so both roles receive the same image.
                        FotaManager.this.startDualFotaExt(path, null, FotaManager.this.dualParams, FotaManager.chunkSize);
                        return;
                    }
                    byte[] file = FotaManager.this.binaryFile;
                    if (file != null) {
                        FotaManager.this.startDualFotaExt(file, null, FotaManager.this.dualParams, FotaManager.chunkSize);
                        return;
                    }
                    FotaManager.this.logger.d(TAG, "state = Both mFilePath and mBinayFile are null!");
                }
                // After a commit both roles are marked at 100 percent, pinging begins, and
                // listeners hear onTransferCompleted.
                if (FotaStep.TwsCommit == action) {
                    FotaManager.this.startPingTimerTask();
                    for (FotaListener listener : FotaManager.this.appListeners) {
                        if (listener != null) {
                            listener.onProgressChanged(100, Role.PARTNER);
                        }
                    }
                    for (FotaListener listener : FotaManager.this.appListeners) {
                        if (listener != null) {
                            listener.onTransferCompleted();
                        }
                    }
                }
                if (FotaStep.RoleSwitch == action) {
                    FotaManager.this.doRoleSwitch();
                }
            }
        }, 1000L);
    }

    @Override
    public final void setCommand(byte statusByte) {
        this.statusByte = statusByte;
    }

    /**
     * Calls onFailed with the status on every app listener.
     */
    public final void notifyError(FotaStatus2 error) {
        logger.d(TAG, "function = notifyError: error: " + error.toString());
        for (FotaListener listener : appListeners) {
            if (listener != null) {
                listener.onFailed(error);
            }
        }
    }

    @Override
    public final void setAck(byte mode) {
        this.mode = mode;
    }

    /**
     * Calls onRhoNotification on every app listener when a role-switch disconnect happens.
     */
    public final void notifyRHO() {
        logger.d(TAG, "function = notifyRHO");
        for (FotaListener listener : appListeners) {
            if (listener != null) {
                listener.onRhoNotification();
            }
        }
    }

    /**
     * start is a percent on the overall bar and span is the width given to the stage. A start of
     * -1 means the stage reports no progress.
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
     * Scheduled by startPingTimerTask. Each run sends one ping or stops pinging.
     */
    public class PingTask extends TimerTask {
        @Override
        public final void run() {
            FotaManager.this.sendPingReq();
        }
    }

    /**
     * Waits longPacketWait ms in 2 ms steps after a scheduled timeout. It then sends more commands
     * if the window allows, and either schedules retryAction or starts a response timer.
     */
    public class LongPacketTimer extends Thread {
        public volatile boolean stopped = false;

        /**
         * The override only sets the flag and does not interrupt the thread, so a sleeping thread
         * notices it after its current 2 ms sleep.
         */
        @Override
        public final void interrupt() {
            FotaManager.this.logger.d(TAG, "timer = LongPacketTimer: interrupt()");
            stopped = true;
        }

        @Override
        public final void run() {
            super.run();
            FotaManager.this.logger.d(TAG, "timer = LongPacketTimer: run()");
            int waited = 0;
            int elapsed = 0;
            String message;
            // Each pass stops early when the flag is set, the link is down or no stage is current,
            // which ends the thread through the break.
            while (true) {
                if (!stopped) {
                    try {
                        Thread.sleep(2L);
                    } catch (Exception e) {
                        FotaManager.this.logger.e(e);
                    }
                    if (stopped) {
                        message = "timer = LongPacketTimer: return";
                        break;
                    }
                    if (!FotaManager.this.connection.isConnected()) {
                        message = "timer = LongPacketTimer: disconnected";
                        break;
                    }
                    ValriTec stage = FotaManager.this.currentStage;
                    if (stage == null) {
                        message = "timer = LongPacketTimer: mCurrentStage is null ";
                        break;
                    }
                    // Only stages with a positive timeout wait. For others, waited stays 0, which
                    // is at least their timeout, so retryAction follows.
                    if (stage.getTimeoutMs() > 0) {
                        if (elapsed < FotaManager.this.longPacketWait) {
                            elapsed += 2;
                            continue;
                        }
                        // Example: window 3 with one response outstanding gives nextCount 2, so
                        // pollCmdQueue is called if commands remain.
                        waited = 0 + FotaManager.this.longPacketWait;
                        int nextCount = FotaManager.this.cmdWindow - FotaManager.this.currentStage.getWaitingRespCount();
                        if (!FotaManager.this.currentStage.isCmdQueueEmpty() && nextCount > 0) {
                            FotaManager.this.logger.d(TAG, "timer = LongPacketTimer next_pkt_cmd_count is " + nextCount);
                            FotaManager.this.currentStage.pollCmdQueue();
                            FotaManager.this.logger.d(TAG, "LongPacketTimer: return");
                        }
                    }
                }
                if (!stopped) {
                    // A wait at least as long as the stage timeout goes to retryAction after 1 s
                    // on the main looper. A shorter wait starts a response timer for the remainder
                    // of the flow.
                    if (waited >= FotaManager.this.currentStage.getTimeoutMs()) {
                        FotaManager.this.logger.d(TAG, "timer = LongPacketTimer: delay 1000 ms to retryAction");
                        new Handler(FotaManager.this.linker.getAppContext().getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                FotaManager.this.retryAction();
                            }
                        }, 1000L);
                    } else {
                        FotaManager.this.logger.d(TAG, "timer = LongPacketTimer: startRspTimer to retry");
                        FotaManager.this.isTransferring();
                    }
                }
                message = "timer = LongPacketTimer: stopped";
                break;
            }
            FotaManager.this.logger.d(TAG, message);
        }
    }

    /**
     * Runs 2 s after cancelFota and sends the cancel command unless a role switch deferred it.
     */
    public class CancelTask extends TimerTask {
        @Override
        public final void run() {
            FotaManager.this.logger.d(TAG, "function = CancelTask:run()");
            FotaManager.deviceRole = Role.AGENT;
            if (!FotaManager.this.cancelPending) {
                FotaManager.this.connection.cancelSchedule("LorvevelFOTA");
                FotaManager.this.startSendCancelCmd((byte) 0);
            }
            FotaManager.this.cancelTimer = null;
        }
    }

    /**
     * Fires when a response or retry timer expires.
     */
    public class RetryTask extends TimerTask {
        @Override
        public final void run() {
            FotaManager.this.logger.d(TAG, "function = RetryTask: run()");
            ValriTec stage = FotaManager.this.currentStage;
            // A stage that completed meanwhile needs no retry.
            if (stage != null && stage.isCompleted()) {
                return;
            }
            ValriTec current = FotaManager.this.currentStage;
            // A transmit-interval query that times out is skipped instead of retried. The next
            // stage starts under stageLock, and only if currentStage is still the same one.
            if (current != null && current.getRaceId() == 7196) {
                FotaManager.this.logger.d(TAG, "state = RACE_FOTA_QUERY_TRANSMIT_INTERVAL timeout; skip it!");
                try {
                    if ((FotaManager.this.stageLock.tryLock()
                            || FotaManager.this.stageLock.tryLock(5000L, TimeUnit.MILLISECONDS))
                            && FotaManager.this.currentStage == current) {
                        FotaManager.this.stopRetryTimers();
                        FotaManager.this.advance();
                        FotaManager.this.currentStage = FotaManager.this.stagesQueue.poll();
                        if (FotaManager.this.currentStage != null) {
                            FotaManager.this.notifyAppListenerStatus(
                                    "Started: " + FotaManager.this.currentStage.getClass().getSimpleName());
                            FotaManager.this.currentStage.start();
                        }
                    }
                } catch (Exception e) {
                    FotaManager.this.logger.e(e);
                } finally {
                    if (FotaManager.this.stageLock.isHeldByCurrentThread()) FotaManager.this.stageLock.unlock();
                }
                return;
            }
            // During a commit more than 3 attempts fail with COMMIT_FAIL and cancel reason 2.
            // Fewer attempts fall through to the checks below.
            if (FotaManager.this.isDoingCommit) {
                FotaManager.this.logger.d(TAG, "state = mIsDoingCommit is true");
                FotaManager.this.logger.d(TAG, "variable = mCounterForRhoOrCommit: " + FotaManager.this.rhoCounter);
                if (FotaManager.this.rhoCounter > 3) {
                    FotaManager.this.isDoingCommit = false;
                    FotaStatus2 error = FotaStatus2.COMMIT_FAIL;
                    FotaManager.this.setVersion(error.toString());
                    FotaManager.this.setStatus(error);
                    FotaManager.this.sendFotaCancel((byte) 2);
                    return;
                }
            }
            // During a role switch more than 3 attempts fail with RHO_FAIL, and fewer restart the
            // query after 100 ms.
            if (FotaManager.this.roleSwitching) {
                FotaManager.this.logger.d(TAG, "state = mIsDoingRoleSwitch is true");
                if (FotaManager.this.rhoCounter > 3) {
                    FotaManager.this.setVersion("RHO more than 3 times");
                    FotaManager.this.setStatus(FotaStatus2.RHO_FAIL);
                    FotaManager.this.sendFotaCancel((byte) 2);
                } else {
                    FotaManager.this.queryAfterDelay();
                }
                return;
            }
            // Any other timeout retries or fails the current stage through retryAction.
            FotaManager.this.retryAction();
        }
    }
}
