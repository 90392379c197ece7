/*
 * Runs a device's ANC command stages one at a time from a FIFO queue and routes incoming host
 * packets to them. Each queue method adds CommandTask stages and calls startPollStageQueue, which
 * starts the head stage only when none is current; later stages start when packetListener handles
 * a matching response, when completeStage gets the current stage's name, or on the failure paths.
 * A per-stage response timer (RspTimeoutTask) either lets the stage retry or clears the queue and
 * reports a stop or a timeout through listenerMgr. Notification packets and partner-list responses
 * are decoded before any stage matching. stageLock serializes stage transitions, timerLock guards
 * the timer fields, and the connection claim "LorvevelANC" is released whenever the queue runs dry
 * or is abandoned.
 */
package lorvevel.anc;

import util.ByteUtils;

import host.Connection;
import host.HostPacketListener;
import host.HostScheduler;
import host.HostStateListener;

import com.lorvevel.libNativeAnc158x.NativeAnc158x;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.sdk.api.utils.LorvevelNotifyModuleId;

import event.AncEventType;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import link.Transport;

import lorvevel.data.AncEventData;
import lorvevel.data.EnvironmentDetectionData;

import protocol.packet.PacketHeader;

import app.anc.AdvancedGetAdaptiveEqDetectionStatus;
import app.anc.AdvancedGetAdaptiveEqIndex;
import app.anc.AdvancedGetAdaptiveEqIndexRelay;
import app.anc.AdvancedGetAdaptiveEqRuntimeStatus;
import app.anc.AncSetWindDetectionStatus;
import app.anc.AncStartUserTrigger;
import app.anc.AncUpdateUserTriggerCoef;
import app.anc.AncUpdateUserTriggerCoefRelay;
import app.anc.CalibrateStage;
import app.anc.ClearStage;
import app.anc.CommandTask;
import app.anc.DisableStage;
import app.anc.EnableStage;
import app.anc.FinishStage;
import app.anc.FullAdaptiveAncPerformanceCommand;
import app.anc.FullAdaptiveAncPerformanceRelayCommand;
import app.anc.FullAdaptiveAncStatusCommand;
import app.anc.InitStage;
import app.anc.NotifyStage;
import app.anc.ReadGainStage;
import app.anc.ReadModeStage;
import app.anc.ReadStatusStage;
import app.anc.ReadVersionStage;
import app.anc.SetEnvironmentDetectionStatusCommand;
import app.anc.SetFullAdaptiveAncStatusCommand;
import app.anc.SetIdStage;
import app.anc.SetValueStage;
import app.anc.ToggleStage;
import app.anc.WindDetectionStatusCommand;
import app.anc.WindInfoCommand;

public class AncManager {
    /* PARAMETER DECLARATIONS */
    public static int defaultTimeoutMs = 2000;
    public Transport transport;

    /**
     * Set by handlePartnerResponse to the first reported entry whose major byte is 0x05, or to
     * null when a partner list contains no such entry.
     */
    public PacketHeader partnerInfo;

    public Connection hostConnection;

    /* STATE VARIABLES */
    public Timer rspTimer;
    /**
     * Marks the live timeout task; a RspTimeoutTask that finds a different value here when it runs
     * does nothing.
     */
    public TimerTask rspTimerTask;
    public AncListenerManager listenerMgr;

    public LorvevelLogger logger = LorvevelLogger.getInstance();
    /**
     * The one stage in flight; null means idle, which lets startPollStageQueue start the queue
     * head. Transitions to the next stage happen while stageLock is held.
     */
    public CommandTask currentStage;
    /**
     * A ConcurrentLinkedQueue, so the queue methods can offer stages from any thread without
     * taking stageLock.
     */
    public Queue<CommandTask> stageQueue = new ConcurrentLinkedQueue<>();
    public int rspTimeoutMs = defaultTimeoutMs;
    /**
     * When true, any failed stage whose doRetry returns false stops the whole queue, whatever the
     * stage's own isStopWhenFail says.
     */
    public boolean stopOnFail = false;
    /**
     * How long stageLock users wait after an immediate tryLock fails; on timeout each of them
     * gives up without changing any stage state.
     */
    public final int lockTimeoutMs = 5000;
    /**
     * The same wait for timerLock in startRspTimer and stopRspTimer; if it elapses, no timer is
     * started or cancelled.
     */
    public final int rspLockTimeoutMs = 3000;
    /**
     * Reentrant, so a thread already holding it can lock it again at once instead of waiting out
     * lockTimeoutMs.
     */
    public ReentrantLock stageLock = new ReentrantLock();
    public ReentrantLock timerLock = new ReentrantLock();
    public String deviceName;
    /**
     * Read by isReopenAllowed and isPartnerRequired; this class never reassigns it after the
     * initial true, and onHostDisconnected checks the connection's own reopen flag instead.
     */
    public boolean reopenFlag = true;

    /* CONSTRUCTORS / INITIALIZERS */
    public AncManager(String deviceName, Connection hostConnection, Transport medium) {
        this.listenerMgr = new AncListenerManager();
        this.deviceName = deviceName;
        this.hostConnection = hostConnection;
        // hostListener and packetListener are instance field initializers, which run before this
        // constructor body, so both are non-null when registered here under the key that destroy
        // later uses to unregister them.
        this.hostConnection.registerHostStateListener("LorvevelAncMgr", this.hostListener);
        this.hostConnection.registerHostPacketListener("LorvevelAncMgr", this.packetListener);
        this.transport = medium;

    }

    /**
     * Queues a single AdvancedGetAdaptiveEqRuntimeStatus stage and starts it at once if the
     * manager is idle.
     */
    public final void queueStopAnc() {
        stageQueue.offer(new AdvancedGetAdaptiveEqRuntimeStatus(this));
        startPollStageQueue();
    }

    /**
     * Same order as queueStartAnc, but both coefficient stages receive true and data; with adv the
     * relay coefficient stage comes before SetValueStage, giving four stages instead of three.
     */
    public final void queueStartAncWithCallback(boolean adv, AncEventData data) {
        stageQueue.offer(new ClearStage(this));
        stageQueue.offer(new AncUpdateUserTriggerCoef(this, 0, true, data));
        if (adv)
            stageQueue.offer(new AncUpdateUserTriggerCoefRelay(this, 0, true, data));
        stageQueue.offer(new SetValueStage(this));

        startPollStageQueue();
    }

    /**
     * Queues ClearStage, AncUpdateUserTriggerCoef, the relay variant only when adv is true, then
     * SetValueStage; the queue runs them strictly one after another.
     */
    public final void queueStartAnc(boolean adv) {
        stageQueue.offer(new ClearStage(this));
        stageQueue.offer(new AncUpdateUserTriggerCoef(this, 0, false));
        if (adv)
            stageQueue.offer(new AncUpdateUserTriggerCoefRelay(this, 0, false));
        stageQueue.offer(new SetValueStage(this));

        startPollStageQueue();
    }

    public final void queueCalibrateStage() {
        stageQueue.offer(new CalibrateStage(this));
        startPollStageQueue();
    }

    public final void queueFinishStage() {
        stageQueue.offer(new FinishStage(this));
        startPollStageQueue();
    }

    /**
     * primary queues three FullAdaptiveAncPerformanceCommand stages with byte pairs (0,0), (1,1)
     * and (1,2); dual queues the same three pairs as relay commands after them, so both true gives
     * six stages. With both false nothing is queued, though polling is still triggered.
     */
    public final void queueSetPairModes(int start, boolean primary, boolean dual) {
        if (primary) {
            stageQueue.offer(new FullAdaptiveAncPerformanceCommand(this, (byte) 0, (byte) 0));
            stageQueue.offer(new FullAdaptiveAncPerformanceCommand(this, (byte) 1, (byte) 1));
            stageQueue.offer(new FullAdaptiveAncPerformanceCommand(this, (byte) 1, (byte) 2));
        }
        if (dual) {
            stageQueue.offer(new FullAdaptiveAncPerformanceRelayCommand(this, (byte) 0, (byte) 0));
            stageQueue.offer(new FullAdaptiveAncPerformanceRelayCommand(this, (byte) 1, (byte) 1));
            stageQueue.offer(new FullAdaptiveAncPerformanceRelayCommand(this, (byte) 1, (byte) 2));
        }

        startPollStageQueue();
    }

    /**
     * With adv the relay index read follows the local one, so both are requested in one pass of
     * the queue.
     */
    public final void queuePrepareStage(boolean adv) {
        stageQueue.offer(new AdvancedGetAdaptiveEqIndex(this));
        if (adv) {
            stageQueue.offer(new AdvancedGetAdaptiveEqIndexRelay(this));
        }
        startPollStageQueue();
    }

    /**
     * InitStage runs first; AdvancedGetAdaptiveEqDetectionStatus starts only after InitStage
     * completes.
     */
    public final void queueStartSequence() {
        stageQueue.offer(new InitStage(this));
        stageQueue.offer(new AdvancedGetAdaptiveEqDetectionStatus(this));

        startPollStageQueue();
    }

    public final void queueSetFlagStage(boolean flag) {
        stageQueue.offer(new AncSetWindDetectionStatus(this, flag));
        startPollStageQueue();
    }

    public final void queueSetTwoFlags(boolean userTrigger, boolean ffAnc) {
        stageQueue.offer(new AncStartUserTrigger(this, userTrigger, ffAnc));
        startPollStageQueue();
    }

    public final void queueReadVersionStage() {
        stageQueue.offer(new ReadVersionStage(this));
        startPollStageQueue();
    }

    public final void queueReadPartnerInfo() {
        stageQueue.offer(new WindInfoCommand(this));
        startPollStageQueue();
    }

    public final void queueReadModeStage() {
        stageQueue.offer(new ReadModeStage(this));
        startPollStageQueue();
    }

    public final void queueReadGainStage() {
        stageQueue.offer(new ReadGainStage(this));
        startPollStageQueue();
    }

    public final void queueReadStateStage() {
        stageQueue.offer(new FullAdaptiveAncStatusCommand(this));
        startPollStageQueue();
    }

    public final void queueReadConfigStage() {
        stageQueue.offer(new WindDetectionStatusCommand(this));
        startPollStageQueue();
    }

    /**
     * The eight bytes are passed in this order, unchanged, to one SetFullAdaptiveAncStatusCommand
     * stage.
     */
    public final void queueSendRawCommand(byte flag, byte index, byte idx1, byte service, byte aux, byte mode, byte gain, byte start) {
        stageQueue.offer(new SetFullAdaptiveAncStatusCommand(this, flag, index, idx1, service, aux, mode, gain, start));
        startPollStageQueue();
    }

    public final void queueSetSetting(boolean config) {
        stageQueue.offer(new SetEnvironmentDetectionStatusCommand(this, config));
        startPollStageQueue();
    }

    public final void queueSetIntValue(int value) {
        stageQueue.offer(new SetValueStage(this, value));
        startPollStageQueue();
    }

    /**
     * Both EnableStage and DisableStage are queued with the same flag, EnableStage first; the
     * second starts only when the first has completed or failed without stopping the queue.
     */
    public final void queueEnableAnc(boolean enable) {
        stageQueue.offer(new EnableStage(this, enable));
        stageQueue.offer(new DisableStage(this, enable));
        startPollStageQueue();
    }

    public final void queueSetModuleId(int id) {
        stageQueue.offer(new SetIdStage(this, id));
        startPollStageQueue();
    }

    public final void queueToggleFlag(boolean toggle) {
        stageQueue.offer(new ToggleStage(this, toggle));
        startPollStageQueue();
    }

    /**
     * With only true NotifyStage runs before ReadStatusStage; with false just ReadStatusStage is
     * queued.
     */
    public final void queueNotifyStage(boolean only) {
        if (only) {
            stageQueue.offer(new NotifyStage(this));
        }
        stageQueue.offer(new ReadStatusStage(this));

        startPollStageQueue();
    }

    public final void setPartnerInfo(PacketHeader partnerInfo) {
        this.partnerInfo = partnerInfo;
    }

    public final PacketHeader getPartnerInfo() {
        return partnerInfo;
    }

    public final Connection getHostConnection() {
        return hostConnection;
    }

    /**
     * Sets the manager-wide override read on both the response-failure path and the timeout path.
     */
    public final void setStopOnFail(boolean flag) {
        stopOnFail = flag;
    }

    /**
     * Advances the queue when the named stage is the current one and has finished.
     */
    public final void completeStage(String stageName) {
        logger.d("LorvevelAncMgr", "onHostPacketReceived");
        try {
            CommandTask stage = this.currentStage;
            if (stage != null && Objects.equals(stage.getSimpleName(), stageName)) {
                // The first tryLock tries without waiting, the second waits up to lockTimeoutMs;
                // if both fail the call returns and the queue does not advance.
                if (!stageLock.tryLock() && !stageLock.tryLock(lockTimeoutMs, TimeUnit.MILLISECONDS)) {
                    return;
                }
                // The named stage is done, so its pending timeout must be cancelled before the
                // next stage starts and arms its own.
                stopRspTimer();
                // The next stage starts while stageLock is still held, so packetListener cannot
                // match a packet against a half-switched stage.
                currentStage = stageQueue.poll();
                if (currentStage != null) {
                    logger.d("LorvevelAncMgr", "mCurrentStage = " + currentStage.getSimpleName());
                    currentStage.start();
                    return;
                }
                logger.d("LorvevelAncMgr", "mCurrentStage == null");
                // Once the queue is drained, the connection claim held under "LorvevelANC" is
                // released.
                hostConnection.release("LorvevelANC");
            }
        } catch (Exception ex) {
            logger.e(ex);
        } finally {
            // Unlocks only if this thread got the lock; an early return taken before locking must
            // not call unlock, which would throw IllegalMonitorStateException.
            if (stageLock.isHeldByCurrentThread()) stageLock.unlock();
        }
    }

    public HostPacketListener packetListener = new HostPacketListener() {
        @Override
        public void onHostScheduleTimeout(HostScheduler.ScheduleEntry entry) {

        }
        @Override
        public boolean onHostPacketReceived(byte[] packet) {

            try {
                // If the lock cannot be had within lockTimeoutMs, the packet is dropped and true
                // is returned.
                if (!stageLock.tryLock()) {
                    if (!stageLock.tryLock(lockTimeoutMs, TimeUnit.MILLISECONDS)) {
                        return true;
                    }
                }

                // Packet type is built from bytes 4 and 5 and the race ID is byte 1; a packet
                // shorter than six bytes throws here, and the catch below logs it and returns
                // true.
                int packetType = ByteUtils.toInt(packet[5], packet[4]);
                byte racId = packet[1];


                // Recognized notifications are consumed here and never reach the current stage.
                if (handleNotify(packetType, packet, racId)) {
                    return true;
                }

                // Its return value is ignored, so a partner-list response also goes on to be
                // matched against the current stage.
                handlePartnerResponse(packetType, packet, racId);

                if (currentStage == null) {
                    return false;
                }

                if (!currentStage.isWaitingResp()) {
                    logger.d("LorvevelAncMgr", "mIsWaitingResp == false");
                    return false;
                }

                logger.d("LorvevelAncMgr", "packet: " + ByteUtils.toHexString(packet));

                // A packet whose type, race ID or content the stage does not expect leaves the
                // stage and its timer untouched.
                if (!currentStage.isExpectedResp(packetType, racId, packet)) {
                    logger.d("LorvevelAncMgr", "not the expected race ID or Type");
                    return false;
                }

                // The timeout is cancelled before the result is judged, so neither a retry nor the
                // next stage inherits this stage's timer.
                stopRspTimer();

                currentStage.handleResp(packetType, packet, racId);

                if (currentStage.isRespStatusSuccess()) {
                    listenerMgr.notifySuccess(currentStage.getSimpleName());
                } else {
                    //fail handling
                    if (currentStage.doRetry() == true) {
                        // A retry keeps this stage current; nothing is dequeued.
                        return true;
                    } else {
                        // With stopOnFail or the stage's own isStopWhenFail the whole run is
                        // abandoned; otherwise control falls through and the next queued stage
                        // starts with no success notification for this one.
                        if (stopOnFail || currentStage.isStopWhenFail()) {
                            logger.d("LorvevelAncMgr", "stop when fail");
                            // Resets any per-stage timeout override back to defaultTimeoutMs.
                            setRspTimeout(defaultTimeoutMs);
                            // The name is captured before currentStage is nulled so notifyStopped
                            // can report which stage failed.
                            String failStageName = currentStage.getSimpleName();
                            clearQueue();

                            currentStage.isFinished();
                            currentStage = null;
                            hostConnection.release("LorvevelANC");
                            logger.d("LorvevelAncMgr", "gLorvevelAncListenerMgr.onStopped()");
                            listenerMgr.notifyStopped(failStageName);
                            return true;
                        }
                    }


                }

                // move on to the next queued stage
                currentStage = stageQueue.poll();
                // An empty queue ends the run and releases the connection claim; the manager stays
                // idle until the next queue call.
                if (currentStage != null) {
                    logger.d("LorvevelAncMgr", "mCurrentStage = " + currentStage.getSimpleName());
                    currentStage.start();
                    return true;
                } else {
                    logger.d("LorvevelAncMgr", "mCurrentStage == null");
                    hostConnection.release("LorvevelANC");
                    return true;
                }


            } catch (Exception ex) {
                logger.e(ex);
                return true;
            } finally {
                if (stageLock.isHeldByCurrentThread()) stageLock.unlock();
            }


        }
    };

    public HostStateListener hostListener = new HostStateListener() {

        @Override
        public void onHostConnected() {

        }

        @Override
        public void onHostWaitingConnectable() {

        }

        @Override
        public void onHostInitialized() {
            // On initialization the event kind is set and any queued or running stage is discarded
            // without notifying listeners.
            hostConnection.setEventKind(AncEventType.AncEventKind.H4);
            try {
                // The timer is not touched here; a timeout still pending afterwards finds
                // currentStage null and only releases the connection claim.
                if (stageLock.tryLock() || stageLock.tryLock(lockTimeoutMs, TimeUnit.MILLISECONDS)) {
                    stageQueue.clear();
                    currentStage = null;
                }


            } catch (Exception ex) {
                logger.e(ex);
            } finally {
                if (stageLock.isHeldByCurrentThread()) stageLock.unlock();
            }
        }

        @Override
        public void onHostError(int errCode) {

        }

        @Override
        public void onHostDisconnected() {

            logger.d("LorvevelAncMgr", "onHostDisconnected reopen flag: " + hostConnection.getReopenFlag());
            // The timer is stopped before any reopen so no timeout fires while the link is down;
            // the current stage and queue are kept.
            stopRspTimer();
            // Uses the connection's reopen flag, not this class's reopenFlag.
            if (hostConnection.getReopenFlag()) {
                hostConnection.reopen();
            }
        }

    };


    /**
     * Synchronized and guarded by stageLock; it starts the queue head only when idle, so calling
     * it after every offer never interrupts a running stage.
     */
    public final synchronized void startPollStageQueue() {
        logger.d("LorvevelAncMgr", "startPollStageQueue");

        try {
            if (stageLock.tryLock() || stageLock.tryLock(lockTimeoutMs, TimeUnit.MILLISECONDS)) {
                // A running stage is followed by the next one when its response is handled, when
                // completeStage names it, or on a failure path.
                if (currentStage != null) {
                    logger.d("LorvevelAncMgr", "mCurrentStage is " + currentStage.getSimpleName());
                } else {
                    currentStage = stageQueue.poll();
                    currentStage.start();
                }
            }

        } catch (Exception ex) {
            logger.e(ex);
        } finally {
            if (stageLock.isHeldByCurrentThread()) stageLock.unlock();
        }

    }

    /**
     * Runs on the timer's own thread rspTimeoutMs after startRspTimer, and takes stageLock so it
     * cannot interleave with packet handling.
     */
    public class RspTimeoutTask extends TimerTask {

        @Override
        public final void run() {
            logger.d("LorvevelAncMgr", "RspTimeoutTask()");
            // The timeout is reset before anything else, even when this task turns out to be
            // stale.
            setRspTimeout(defaultTimeoutMs);


            try {
                if (!stageLock.tryLock() && !stageLock.tryLock(lockTimeoutMs, TimeUnit.MILLISECONDS)) {
                    return;
                }
                // A task that was stopped or replaced while waiting for the lock does nothing.
                if (rspTimerTask != this) {
                    return;
                }

                // This timer has already fired, so it is cancelled to end its thread and the
                // reference is dropped.
                if (rspTimerTask == this && rspTimer != null) {
                    rspTimer.cancel();
                }
                rspTimer = null;
                // With no stage running, only the connection claim is released.
                if (currentStage == null) {
                    currentStage = null;
                    hostConnection.release("LorvevelANC");
                    return;
                }

                String stateName = currentStage.getSimpleName();
                logger.d("LorvevelAncMgr", stateName + ": RspTimeoutTask");

                // When doRetry returns true nothing more changes here and the stage stays current.
                if (currentStage.doRetry() == false) {
                    // Giving up empties the queue first, and isStopWhenFail is read before
                    // currentStage is nulled.
                    clearQueue();
                    boolean stopWhenFail = currentStage.isStopWhenFail();
                    currentStage = null;

                    hostConnection.release("LorvevelANC");
                    // Either stop flag gives notifyStopped with the stage name, otherwise a plain
                    // notifyResponseTimeout; in both cases the queue has already been cleared and
                    // the claim released.
                    if (stopWhenFail || stopOnFail) {
                        logger.d("LorvevelAncMgr", "doRetry() return false, stop");
                        logger.d("LorvevelAncMgr", "gLorvevelAncListenerMgr.onStopped()");
                        listenerMgr.notifyStopped(stateName);

                    } else {
                        logger.d("LorvevelAncMgr", "gLorvevelAncListenerMgr.onResponseTimeout()");
                        listenerMgr.notifyResponseTimeout();
                    }

                }
            } catch (Exception ex) {
                logger.e(ex);
            } finally {
                if (stageLock.isHeldByCurrentThread()) stageLock.unlock();
            }


        }

    }

    /**
     * Replaces any running timer with a new one that fires once after the current rspTimeoutMs; a
     * later setRspTimeout only affects the next start.
     */
    public final void startRspTimer() {
        logger.d("LorvevelAncMgr", "startRspTimer()");

        try {
            if (timerLock.tryLock() || timerLock.tryLock(rspLockTimeoutMs, TimeUnit.MILLISECONDS)) {
                // timerLock is already held here; because it is reentrant, stopRspTimer's own
                // tryLock succeeds at once.
                stopRspTimer(); // make sure the previous timer is stopped first
                rspTimer = new Timer();
                rspTimerTask = new RspTimeoutTask();
                // Example: with rspTimeoutMs at the default 2000, the task runs two seconds after
                // this call unless stopRspTimer cancels it first.
                rspTimer.schedule(rspTimerTask, rspTimeoutMs);
                logger.d("LorvevelAncMgr", "Rsp Timer started with timeout(ms): " + rspTimeoutMs);
            }
        } catch (Exception ex) {
            logger.e(ex);
        } finally {
            if (timerLock.isHeldByCurrentThread()) timerLock.unlock();
        }


    }

    /**
     * Removes only pending stages; the current stage and the timer are left as they are.
     */
    public final synchronized void clearQueue() {
        if (stageQueue != null) {
            stageQueue.clear();
        }
    }

    public final void stopRspTimer() {
        logger.d("LorvevelAncMgr", "stopRspTimer()");
        try {
            // Cancelling and nulling the task as well as the Timer makes a RspTimeoutTask already
            // waiting for stageLock see a different rspTimerTask and exit; with nothing running
            // both checks fail and the call only logs.
            if (timerLock.tryLock() || timerLock.tryLock(rspLockTimeoutMs, TimeUnit.MILLISECONDS)) {
                if (rspTimer != null) {
                    rspTimer.cancel();
                    rspTimer = null;
                }
                if (rspTimerTask != null) {
                    rspTimerTask.cancel();
                    rspTimerTask = null;
                }
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (timerLock.isHeldByCurrentThread()) timerLock.unlock();
        }


    }

    /**
     * Returns false when no stage is running or the name check fails; otherwise casts the current
     * stage to AncStartUserTrigger, calls stopUserTrigger and returns true.
     */
    public final boolean handleUserTrigger() {
        if (currentStage == null) {
            return false;
        }

        if (currentStage.getSimpleName() != "AncStageStartAncUserTrigger") {
            return false;
        }

        AncStartUserTrigger triggerStage = ((AncStartUserTrigger) currentStage);

        triggerStage.stopUserTrigger();

        return true;
    }

    /**
     * Takes effect at the next startRspTimer; the timeout path and the stop-on-fail path set it
     * back to defaultTimeoutMs.
     */
    public final void setRspTimeout(int timeout) {
        rspTimeoutMs = timeout;
    }

    public final boolean isReopenAllowed() {
        return this.reopenFlag;
    }

    /**
     * Listeners are keyed by stage simple name, the same name passed to notifySuccess and
     * notifyStopped.
     */
    public final void addStageListener(String SimpleStageName, AncListener listener) {
        listenerMgr.addListener(SimpleStageName, listener);
    }


    /**
     * Stops the timer, drops the connection claim, unregisters both host listeners and clears
     * stage listeners; stageQueue and currentStage are left as they are.
     */
    public final void destroy() {
        logger.d("LorvevelAncMgr", "destroy()");
        try {


            stopRspTimer();
            if (hostConnection != null) {
                hostConnection.release("LorvevelANC");
                hostConnection.unregisterHostStateListener("LorvevelAncMgr");


                hostConnection.unregisterHostPacketListener("LorvevelAncMgr");
            }

            listenerMgr.clearListener();
        } catch (Exception ex) {
            logger.e(ex);
        }
    }

    /**
     * Decodes device notifications by race ID (byte 1), packet type and sub-type bytes, forwards
     * them through listenerMgr and returns true when one is recognized. Each length check covers
     * the highest index its branch reads.
     */
    public final boolean handleNotify(int PayloadPos, byte[] packet, int racIDPos) {
        // Example: type 0x0E15 with race ID 0x5D and byte 6 equal to 3 is environment-detection
        // info; any other byte 6 in this branch skips the later else-if branches and returns
        // false.
        if ((packet.length >= 16) &&
                (packet[1] == (byte) 0x5D) &&
                ((PayloadPos == (int) 0x0E15) || (PayloadPos == (int) 0x0E18))) {
            if (packet[6] == (byte) 0x03) {
                // UG and DG are 16-bit values from bytes 7-8 and 9-10 divided by 100, so a raw 250
                // becomes 2.5; leftTransGain and rightTransGain stay raw shorts.
                double UG = ByteUtils.toShort(packet[7 + 1], packet[7]) / 100.0;
                double DG = ByteUtils.toShort(packet[9 + 1], packet[9]) / 100.0;
                byte REFGSelect = packet[11];
                short leftTransGain = ByteUtils.toShort(packet[13], packet[12]);
                short rightTransGain = ByteUtils.toShort(packet[15], packet[14]);
                EnvironmentDetectionData wd = new EnvironmentDetectionData(REFGSelect, UG, DG, leftTransGain, rightTransGain);
                logger.d("LorvevelAncMgr", "notifyUpdateDeviceData: module id = 300");
                listenerMgr.notifyIntObject(LorvevelNotifyModuleId.NOTIFY_ENVIRONMENT_DETECTION_INFO.getValue(), wd);
                return true;
            } else if (packet[6] == (byte) 0x02) {
                logger.d("LorvevelAncMgr", "notifyUpdateDeviceData: module id = 301");

                // Wind info keeps bytes 7, 8 and 11; bytes 9 and 10 are skipped.
                byte[] data = new byte[3];
                data[0] = packet[7];
                data[1] = packet[7 + 1];
                data[2] = packet[11];

                listenerMgr.notifyIntObject(LorvevelNotifyModuleId.NOTIFY_WIND_INFO.getValue(), data);
                return true;
            }

        } else if ((packet.length >= 11) &&
                ((packet[1] == (byte) 0x5C) || (packet[1] == (byte) 0x5D)) &&
                (PayloadPos == (int) 0x0901) &&
                (packet[6] == (byte) 0x15) && (packet[8] == (byte) 0x00)) {
            logger.d("LorvevelAncMgr", "Get notify for status update from device.");
            logger.d("LorvevelAncMgr", "notify packet = " + ByteUtils.toHexString(packet));
            // Little-endian over bytes 6 and 7; byte 6 is fixed at 0x15 in this branch, so byte 7
            // = 0x01 gives 0x0115 = 277.
            int moduleId = ((packet[6 + 1] & 0xFF) << 8) + (packet[6] & 0xFF);
            logger.d("LorvevelAncMgr", "notifyUpdateDeviceStatus: module id = " + moduleId);

            // Bytes 9 and 10 are forwarded as the status payload.
            byte[] data = new byte[2];
            data[0] = packet[9];
            data[1] = packet[9 + 1];

            listenerMgr.notifyIntObject(moduleId, data);
            return true;
        } else if ((packet.length >= 9) && (packet[1] == (byte) 0x5D) && (PayloadPos == (int) 0x0E07) &&
                (packet[6] == (byte) 0x00) && (packet[7] == (byte) 0x03)) {
            logger.d("LorvevelAncMgr", "Get notify for status update from device.");
            logger.d("LorvevelAncMgr", "notify packet = " + ByteUtils.toHexString(packet));
            byte mode = packet[8];
            // Both 0x0E07 branches read the mode from byte 8, and byte 7 picks the module: 3 for
            // environment detection, 0 for wind detection.
            listenerMgr.notifyIntPair(LorvevelNotifyModuleId.NOTIFY_ENVIRONMENT_DETECTION_STATUS.getValue(), mode);
            return true;
        } else if ((packet.length >= 9) && (packet[1] == (byte) 0x5D) && (PayloadPos == (int) 0x0E07) &&
                (packet[6] == (byte) 0x00) && (packet[7] == (byte) 0x00)) {
            logger.d("LorvevelAncMgr", "Get notify for status update from device.");
            logger.d("LorvevelAncMgr", "notify packet = " + ByteUtils.toHexString(packet));
            byte mode = packet[8];
            listenerMgr.notifyIntPair(LorvevelNotifyModuleId.NOTIFY_WIND_DETECTION_STATUS.getValue(), mode);
            return true;
        }

        return false;
    }

    /**
     * Parses a partner list (type 0x0D00, race ID 0x5B or 0x5D) into major/minor byte pairs
     * starting at byte 6 and stores the first pair whose major byte is 0x05.
     */
    public final boolean handlePartnerResponse(int PayloadPos, byte[] packet, int RacIDPos) {
        if (((RacIDPos == (int) 0x5B) || (RacIDPos == (int) 0x005D)) &&
                (PayloadPos == (int) 0x0D00)) {
            List<PacketHeader> partnerList = new ArrayList<PacketHeader>();

            // The bound stops before a pair would run past the end: a 10-byte packet yields pairs
            // from bytes 6-7 and 8-9, while for 11 bytes the trailing byte 10 is ignored.
            for (int i = 6; i < (packet.length - 1); i = i + 2) {
                PacketHeader parner = new PacketHeader();
                parner.major = packet[i];
                parner.minor = packet[i + 1];
                partnerList.add(parner);
            }

            PacketHeader dualPartner = null;
            for (PacketHeader parner : partnerList) {
                if (parner.major == 0x05) {
                    dualPartner = parner;
                    break;
                }
            }
            logger.d("LorvevelAncMgr", (dualPartner == null ? "partner not existing" : "partner found"));
            // Overwrites any earlier partner, with null when the list has no 0x05 entry.
            setPartnerInfo(dualPartner);
            return true;

        }
        return false;
    }

    /**
     * Delegates to the native library with a fixed constant as the third argument and returns its
     * array as is.
     */
    public final Object[] computeFFTResponse(byte[] data, double[] param) {
        return NativeAnc158x.getParallelFFResponse(data, param, 1.566751070108149);
    }

    // The device controls' names for the stages above.
    public final void setFullAdaptiveAncStatus(byte flag, byte index, byte idx1, byte service, byte aux, byte mode, byte gain, byte start) { queueSendRawCommand(flag, index, idx1, service, aux, mode, gain, start); }
    public final void getAdaptiveEqDetectionStatus() { queueStartSequence(); }
    public final void getAdaptiveEqInfo(boolean partner) { queuePrepareStage(partner); }
    public final void getAdaptiveEqOutOfEarDetectionStatus() { queueCalibrateStage(); }
    public final void getAdaptiveEqSuspendUpdateStatus() { queueFinishStage(); }
    public final void queueSetSuspendUpdateStatus(boolean suspend) { queueToggleFlag(suspend); }
    /**
     * The byte is sign-extended to int, so a filter of (byte) 0xFF reaches SetValueStage as -1.
     */
    public final void setAncFilter(byte filter) { queueSetIntValue(filter); }
    /**
     * Returns reopenFlag, which starts true and is never reassigned in this class.
     */
    public final boolean isPartnerRequired() { return isReopenAllowed(); }

}
