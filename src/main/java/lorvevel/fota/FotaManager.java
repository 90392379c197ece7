/*
 * Runs a firmware-over-the-air update on one device or on an agent/partner pair, and also runs the
 * version, battery, state, commit, role-switch and cancel exchanges around it. Each entry point
 * fills stageQueue with FotaTask stages and starts the first one. hostDataListener then hands
 * every incoming packet to currentStage, lets it send its next command, and polls the next stage
 * once it completes; a stage may first prune the queue through its skip lists. A one-shot response
 * timer and the LongPacketTimer thread call retryAction when answers stop coming, and a periodic
 * ping keeps the link busy between runs. The flags rhoInProgress, commitInProgress, cancelAfterRho
 * and cancelPending decide whether a disconnect ends the run or is followed by a reconnect and a
 * resume.
 */
package lorvevel.fota;

import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;

import app.command.CheckAgentChannelCommand;
import app.command.CheckPartnerChannelCommand;
import app.command.RoleSwitchRequest;
import app.command.TwsCheckStage;
import app.command.TwsCommitRequest;
import app.command.TwsCompareChain;
import app.command.TwsEraseChain;
import app.command.TwsStartTransactionCommand;
import app.command.TwsFinalizeStage;
import app.command.TwsWriteStateCommand;
import app.command.TwsQueryStateCommand;

import app.eq.defaults.DefaultEqHigh;
import app.eq.defaults.DefaultEqLow;
import app.packet.BasePacket;
import host.Connection;
import host.HostPacketListener;
import host.HostScheduler;
import host.HostStateListener;
import event.AncEventType;
import app.role.Role;
import util.ByteUtils;

import lorvevel.LorvevelLinker;

import fota.base.BaseCommand;
import fota.base.FotaTask;

import fota.command.ClearStateCommand;
import fota.command.CommitCommand;
import fota.command.CompareChain;
import fota.command.EraseChain;
import fota.command.FinalizeStage;
import fota.command.ProgramStage;
import fota.command.QueryFotaStateCommand;
import fota.command.QuerySingleInfoCommand;

import fota.race.CancelCommand;
import fota.race.GetBatteryCommand;
import fota.race.GetVersionCommand;
import fota.race.PingCommand;
import fota.race.QueryRoleInfoCommand;
import fota.race.StartTransactionCommand;
import fota.race.VerifyCommand;
import fota.race.WriteStateCommand;

import fota2.FotaCommand;
import fota2.FotaRecoveryStep;
import fota2.FotaStatus2;

import com.lorvevel.liblogger.LorvevelLogger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class FotaManager {
    /**
     * One-shot timer armed by startRspTimer. Its RetryTask calls retryAction when no answer
     * cancels it first. Guarded with responseTimerTask by responseLock.
     */
    public Timer responseTimer;
    public TimerTask responseTimerTask;
    /**
     * Polling thread used in long-packet mode. startLongPacketTimer replaces it, and
     * stopLongPacketTimer interrupts it and drops it, so at most one is referenced at a time.
     */
    public LongPacketTimer longPacketThread;
    public boolean deviceFlag;
    public String agentFwVersion;
    public String partnerFwVersion;
    public boolean configFlag;
    public boolean modeFlag;
    /**
     * Taken from options.level when an update starts, or given to the commit overloads, and read
     * back through getBatteryThreshold.
     */
    public int batteryThreshold;
    public Timer pingTimer;
    public TimerTask pingTimerTask;
    /**
     * Stages still to run. resetQueue and buildStageQueue replace the object rather than refill
     * it, so a reference kept across those calls points at a stale queue.
     */
    public Queue<FotaTask> stageQueue;
    public PowerManager.WakeLock wakeLock;
    public FotaTask currentStage;
    /**
     * Queue size at the moment a run starts, counted before the first stage is polled.
     * completedCount counts finished stages, and skipped stages are added to it so both totals
     * describe the same set.
     */
    public int stageCount;
    public int completedCount;
    /**
     * Holds the single image when only one file or array is given. agentStream and partnerStream
     * are used instead when a dual update gets two images. closeFileStreams closes and clears all
     * three.
     */
    public InputStream mainFileStream;
    public InputStream agentStream;
    public InputStream partnerStream;
    public LorvevelLogger logger = LorvevelLogger.getInstance();
    /**
     * Stays 65535 until a state answer arrives, then holds the first two bytes read little-endian;
     * for example, bytes {0x01, 0x02} give 0x0201 = 513.
     */
    public volatile int historyState = 65535;
    public volatile int agentQueryState = 65535;
    public volatile int partnerQueryState = 65535;
    public boolean dualMode = false;
    public DefaultEqHigh singleOptions = new DefaultEqHigh();
    public DefaultEqLow dualOptions = new DefaultEqLow();
    public boolean autoRetry = true;
    /**
     * Stays 255 until a battery answer is stored through setAgentBattery or setPartnerBattery.
     */
    public int agentBattery = 255;
    public int partnerBattery = 255;
    public int agentResumePosition = 0;
    public int partnerResumePosition = 0;
    /**
     * Stays -1 until setDeviceRole stores the role reported by the device.
     */
    public byte deviceRole = -1;
    public byte deviceChannel = 0;
    /**
     * Default delay for the response timer, and the budget of counted waiting after which
     * LongPacketTimer gives up and calls retryAction.
     */
    public int longPacketTimeoutMs = 9000;
    /**
     * Length of one waiting round in LongPacketTimer, counted in 5 ms sleeps.
     */
    public int longPacketDelayMs = 350;
    public boolean longPacketMode = false;
    /**
     * LongPacketTimer compares this with the stage's pending-response count. With the default 1,
     * another command goes out only when no response is pending.
     */
    public int retryIntervalMs = 1;
    public boolean aborted = false;
    /**
     * Set by cancelFota while a role switch runs. The runnable cancelFota posts then skips the
     * cancel, and onHostInitialized sends it after the reconnect instead.
     */
    public boolean cancelAfterRho = false;
    /**
     * Set by doRoleSwitch. While it is set, a disconnect leads to a reconnect instead of ending
     * the run, and successful answers leave the response timer armed.
     */
    public boolean rhoInProgress = false;
    /**
     * Set by the commit entry points. While it is set, cancelFota returns without doing anything
     * and a disconnect leads to a reconnect.
     */
    public boolean commitInProgress = false;
    /**
     * Set when the device sends a cancel request. From then on every packet is dropped until an
     * entry point sets it back to false.
     */
    public boolean cancelPending = false;
    /**
     * Set on a reconnect after a role switch so that queryDualFotaInfo leaves out both battery
     * commands.
     */
    public boolean skipBatteryQuery = false;
    public byte raceVersion = 1;
    public final int pingLockTimeout;
    public final int lockTimeout;
    /**
     * pingLock is held while a packet is handled, while the ping timer swaps the queue and inside
     * stopPingTimerTask, so a ping cannot replace the stage under an answer. responseLock guards
     * the response timer and also startPingTimerTask. longPacketLock guards longPacketThread. All
     * three are reentrant, which lets the start methods call their stop counterparts while holding
     * the lock.
     */
    public ReentrantLock pingLock;
    public ReentrantLock responseLock;
    public ReentrantLock longPacketLock;
    /**
     * Counts doRoleSwitch calls since construction. Unless it is reset, the fourth call fails with
     * RHO_FAIL.
     */
    public int rhoCount;
    /**
     * Role passed to reportStageProgress. doRoleSwitch flips it, and the runnable posted by
     * cancelFota sets it back to AGENT.
     */
    public Role currentRole;
    /**
     * Set by startNextStage and startPingTimerTask. Cleared on a plain disconnect, a host error, a
     * cancel timeout, exhausted retries, too many role switches, and in destroy.
     */
    public volatile boolean fotaRunning;
    public HostPacketListener hostDataListener;
    public HostStateListener hostStateListener;
    public FotaListenerManager listenerManager;
    public String address;
    public LorvevelLinker connectionFactory;
    public Connection connection;
    public Context context;
    /** This engine as the device ValriTec's stages run on. */
    public final StageDevice stageDevice = new StageDevice(this);

    /**
     * Gets the connection for address from the factory and registers both listeners under one tag,
     * the same tag destroy uses to remove them. A failed registration is only logged, so the
     * manager can exist without receiving packets or link events.
     */
    public FotaManager(String address, LorvevelLinker connectionFactory) {
        pingLockTimeout = 5000;
        lockTimeout = 3000;
        pingLock = new ReentrantLock();
        responseLock = new ReentrantLock();
        longPacketLock = new ReentrantLock();
        rhoCount = 0;
        currentRole = Role.AGENT;
        fotaRunning = false;
        hostDataListener = new HostPacketListener() {
            // Called for each packet from the device. The result is true once the packet is taken
            // as handled here, and false when it is rejected before reaching the current stage.
            @Override
            public boolean onHostPacketReceived(byte[] packet) {
                try {
                    // A free lock is taken at once; otherwise the call waits up to 5 s. If the
                    // lock is still busy, the packet is reported as handled and dropped.
                    if (!pingLock.tryLock() && !pingLock.tryLock(5000L, TimeUnit.MILLISECONDS)) {
                        return true;
                    }
                    // After a device cancel, every later packet only clears the role-switch,
                    // commit and battery-skip flags again.
                    if (cancelPending) {
                        commitInProgress = false;
                        rhoInProgress = false;
                        skipBatteryQuery = false;
                        return false;
                    }
                    // The race id is read little-endian from bytes 4 and 5, with byte 5 as the
                    // high byte, and the type comes from byte 1; the payload starts at offset 6.
                    // For example, byte 4 = 0x03 and byte 5 = 0x1C give 0x1C03 = 7171.
                    int raceId = ByteUtils.bytesToU16(packet[5], packet[4]);
                    byte raceType = packet[1];
                    // A device cancel stops both timers and clears the flags, so neither a
                    // reconnect nor a resume follows the cancel.
                    if (isDeviceCancelRequest(raceId, packet, raceType)) {
                        cancelPending = true;
                        commitInProgress = false;
                        rhoInProgress = false;
                        skipBatteryQuery = false;
                        stopLongPacketTimer();
                        stopRspRelatedTimer();
                        return false;
                    }
                    // Every packet reaches onStageResponse, even with no stage running or when the
                    // stage is not waiting.
                    onStageResponse(packet, raceType, raceId, 6);
                    if (currentStage == null) {
                        return false;
                    }
                    if (!currentStage.isWaitingResp()) {
                        logger.d("LorvevelRaceFotaMgr", "mIsWaitingResp == false");
                        return false;
                    }
                    logger.d("LorvevelRaceFotaMgr",
                            "[received] raceId: " + String.format("%04X", Integer.valueOf(raceId))
                            + ", raceType: " + String.format("%02X", Integer.valueOf(raceType)));
                    logger.d("LorvevelRaceFotaMgr", "mCurrentStage is " + currentStage.getStageType());
                    // An answer the stage did not ask for is rejected here, so a late reply to an
                    // earlier command cannot move the stage forward.
                    if (!currentStage.isExpectedResp(raceId, raceType, packet)) {
                        logger.d("LorvevelRaceFotaMgr", "not the expected race ID or Type");
                        return false;
                    }
                    // A stopped stage's answer is dropped: cancelFota has posted the cancel
                    // already (onHostInitialized sends it after a role switch), and a second one
                    // from this thread would replace the queue under it.
                    if (currentStage.isStopped()) {
                        return true;
                    }
                    // After handleResp, a failed status returns without touching the timers. The
                    // armed response timer then fires retryAction, which resends or gives up.
                    currentStage.handleResp(raceId, packet, raceType);
                    if (!currentStage.isRespStatusSuccess()) {
                        return true;
                    }
                    // While a role switch runs, the response timer stays armed even after a good
                    // answer.
                    if (!rhoInProgress) {
                        stopRspRelatedTimer();
                    }
                    // An error reported by the stage stops it, reports the code and detail, and
                    // sends state command value 1. No next stage is polled, so the run halts here.
                    if (currentStage.isErrorOccurred()) {
                        currentStage.stop();
                        listenerManager.notifyErrorMessage(currentStage.getStageType(), currentStage.getErrorCode(),
                                currentStage.getErrorDetail());
                        sendStateCommand((byte) 1);
                        return true;
                    }
                    // Both counts are read before the completion check, so the progress report
                    // uses the stage's own numbers either way.
                    int completedTaskCount = currentStage.getCompletedTaskCount();
                    int totalTaskCount = currentStage.getTotalTaskCount();
                    // A stage that still has work only reports progress; handleNextCmd decides
                    // whether its next command goes out now.
                    if (!currentStage.isCompleted()) {
                        reportStageProgress(currentRole, currentStage, completedTaskCount, totalTaskCount);
                        handleNextCmd(raceType);
                        return true;
                    }
                    logger.d("LorvevelRaceFotaMgr", "Completed: " + currentStage.getClass().getSimpleName());
                    // Skipped stages are added to completedCount below, so that progress against
                    // stageCount still reaches the total when stages are left out.
                    completedCount++;
                    reportStageProgress(currentRole, currentStage, completedTaskCount, totalTaskCount);
                    String stageClassName = currentStage.getClass().getSimpleName();
                    LinkedList<BaseCommand> skippedStages = null;
                    // The stage picks the skip kind from its answers, and getStagesForSkip returns
                    // the stages linked to that kind when the queue was built. The interrupted
                    // notice is sent only when the stage's original skip kind was All_stages.
                    FotaTask.StageKind skipType = currentStage.getSkipType();
                    if (skipType != FotaTask.StageKind.None) {
                        skippedStages = currentStage.getStagesForSkip(currentStage.getSkipType());
                        if (skippedStages != null) {
                            completedCount += skippedStages.size();
                        }
                        if (currentStage.getOriginalSkipType() == FotaTask.StageKind.All_stages) {
                            listenerManager.notifyInterrupted();
                        }
                    }
                    // Each kind except the default rebuilds the queue without its linked stages.
                    // For example, in the single-device flow, a Compare_stages answer from
                    // compareChain removes only eraseChain, so state512 runs next. All_stages with
                    // no linked list only sends the message and keeps the queue.
                    switch (skipType) {
                        case All_stages:
                            if (skippedStages == null) {
                                listenerManager.notifyInterruptedMessage(
                                        "Interrupted: all partitions are the same, skip the other stages.");
                                break;
                            }
                            stageQueue = buildStageQueue(skipType);
                            break;
                        case Compare_stages:
                        case Erase_stages:
                        case Program_stages:
                        case CompareErase_stages:
                        case Partner_Erase_stages:
                            stageQueue = buildStageQueue(skipType);
                            break;
                        case Single_StateUpdate_stages:
                            if (skippedStages != null) {
                                stageQueue = buildStageQueue(skipType);
                            }
                            break;
                        default:
                            break;
                    }
                    // When nothing is left, completion is reported with the class name of the
                    // stage that just finished.
                    currentStage = stageQueue.poll();
                    if (currentStage != null) {
                        listenerManager.notifyStageStarted("Started: " + currentStage.getClass().getSimpleName());
                        currentStage.start();
                    } else {
                        listenerManager.notifyCompleted("Completed:" + stageClassName);
                    }
                    // notifyActivity follows each completed stage, including the last one.
                    connection.notifyActivity("LorvevelFOTA");
                    return true;
                } catch (Exception e) {
                    logger.e(e);
                    return true;
                } finally {
                    if (pingLock.isHeldByCurrentThread()) {
                        pingLock.unlock();
                    }
                }
            }

            @Override
            public void onHostScheduleTimeout(HostScheduler.ScheduleEntry entry) {}
        };
        hostStateListener = new HostStateListener() {
            @Override
            public void onHostConnected() {
                // Sets the link type before init on each new connection.
                connection.setLinkType(AncEventType.AncEventKind.H4);
                connection.init();
            }

            @Override
            public void onHostDisconnected() {
                logger.d("LorvevelRaceFotaMgr", "onHostDisconnected");
                // All three timers stop and the queue and current stage are dropped, so nothing
                // retries against a closed link.
                stopPingTimerTask();
                stopLongPacketTimer();
                stopRspRelatedTimer();
                BasePacket.setAckRequired(false);
                if (stageQueue != null) {
                    logger.d("LorvevelRaceFotaMgr", "clear mStagesQueue");
                    stageQueue.clear();
                    currentStage = null;
                }
                // Outside a role switch or commit the run ends here and listeners hear of the
                // disconnect. During either one, the connection reconnects and onHostInitialized
                // carries on.
                if (!rhoInProgress && !commitInProgress) {
                    fotaRunning = false;
                    listenerManager.notifyHostDisconnected();
                } else {
                    connection.reconnect();
                }
            }

            @Override
            public void onHostError(int errorCode) {
                logger.d("LorvevelRaceFotaMgr", "onHostError: " + errorCode);
                // Ends the run and reports CONNECTION_ERROR. The timers, queue and stage are left
                // as they are.
                fotaRunning = false;
                listenerManager.notifyError(FotaCommand.None, FotaStatus2.CONNECTION_ERROR);
            }

            @Override
            public void onHostInitialized() {
                // The queue is cleared first, so a reconnect never continues a queue left from
                // before it.
                if (stageQueue != null) {
                    stageQueue.clear();
                }
                // A cancel deferred during a role switch goes first; in that case there is no
                // resume, and the role-switch flags are cleared.
                if (cancelAfterRho) {
                    startCancelStage((byte) 0);
                    cancelAfterRho = false;
                    rhoInProgress = false;
                    skipBatteryQuery = false;
                } else if (stageQueue != null && !stageQueue.isEmpty()) {
                    logger.d("LorvevelRaceFotaMgr", "mStagesQueue is not empty");
                    startRspTimer(2000);
                } else if (rhoInProgress || commitInProgress || fotaRunning) {
                    if (rhoInProgress) {
                        skipBatteryQuery = true;
                    }
                    resumeAfterReconnect();
                    rhoInProgress = false;
                }
            }

            @Override
            public void onHostWaitingConnectable() {}
        };
        listenerManager = new FotaListenerManager();
        this.address = address;
        this.connectionFactory = connectionFactory;
        connection = connectionFactory.getSession(address);
        context = this.connectionFactory.getAppContext();
        if (!connection.addHostStateListener("LorvevelRaceFotaMgr", hostStateListener)) {
            logger.e("LorvevelRaceFotaMgr", "failed to addHostStateListener");
        }
        if (!connection.addHostDataListener("LorvevelRaceFotaMgr", hostDataListener)) {
            logger.e("LorvevelRaceFotaMgr", "failed to addHostDataListener");
        }
    }

    public final int getPartnerResumePosition() {
        return partnerResumePosition;
    }

    public final void stopLongPacketTimer() {
        logger.d("LorvevelRaceFotaMgr", "stopLongPacketTimer()");
        try {
            // interrupt sets the thread's flag as well as interrupting it, so the loop ends at its
            // next check even if it is not sleeping. startLongPacketTimer calls this while already
            // holding the lock, and the reentrant lock lets that nested acquire succeed at once.
            if (longPacketLock.tryLock() || longPacketLock.tryLock(3000L, TimeUnit.MILLISECONDS)) {
                Thread thread = longPacketThread;
                if (thread != null && thread.isAlive()) {
                    longPacketThread.interrupt();
                    longPacketThread = null;
                }
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            longPacketLock.unlock();
        }
    }

    public final byte getDeviceRole() {
        return deviceRole;
    }

    public final void stopPingTimerTask() {
        logger.d("LorvevelRaceFotaMgr", "stopPingTimerTask");
        try {
            // Besides the ping timer and task, this stops the current stage and releases the wake
            // lock, so every caller that silences the ping also halts the stage in flight.
            if (pingLock.tryLock() || pingLock.tryLock(5000L, TimeUnit.MILLISECONDS)) {
                if (currentStage != null) {
                    currentStage.stop();
                }
                if (pingTimer != null) {
                    pingTimer.cancel();
                    pingTimer = null;
                }
                if (pingTimerTask != null) {
                    pingTimerTask.cancel();
                    pingTimerTask = null;
                }
                if (wakeLock != null) {
                    logger.d("LorvevelRaceFotaMgr", "release WakeLock");
                    if (wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                    wakeLock = null;
                }
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (pingLock.isHeldByCurrentThread()) pingLock.unlock();
        }
    }

    public final Connection getConnection() {
        return connection;
    }

    public final void stopRspRelatedTimer() {
        logger.d("LorvevelRaceFotaMgr", "stopRspRelatedTimer");
        try {
            // Cancelling both the Timer and its task means a scheduled RetryTask does not run.
            if (responseLock.tryLock() || responseLock.tryLock(3000L, TimeUnit.MILLISECONDS)) {
                if (responseTimer != null) {
                    responseTimer.cancel();
                    responseTimer = null;
                }
                if (responseTimerTask != null) {
                    responseTimerTask.cancel();
                    responseTimerTask = null;
                }
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            responseLock.unlock();
        }
    }

    public final int getRetryIntervalMs() {
        return retryIntervalMs;
    }

    /**
     * Replaces any queued work with one version query to the agent, with acks off.
     */
    public final void getSingleFwVersion() {
        logger.d("LorvevelRaceFotaMgr", "getSingleFwVersion");
        cancelPending = false;
        resetQueue();
        BasePacket.setAckRequired(false);
        stageQueue.offer(new GetVersionCommand(this, Role.AGENT.getId()));
        startNextStage();
    }

    /**
     * Queues version queries for the agent and then the partner, with acks off.
     */
    public final void getFwVersion() {
        logger.d("LorvevelRaceFotaMgr", "getFwVersion");
        cancelPending = false;
        resetQueue();
        BasePacket.setAckRequired(false);
        stageQueue.offer(new GetVersionCommand(this, Role.AGENT.getId()));
        stageQueue.offer(new GetVersionCommand(this, Role.PARTNER.getId()));
        startNextStage();
    }

    public final InputStream getPartnerStream() {
        return partnerStream;
    }

    public void onSingleHistoryState() {
        throw null;
    }

    public void onDualHistoryState() {
        throw null;
    }

    // Race 7171 with type 90 is a cancel request sent by the device.
    public final boolean isDeviceCancelRequest(int raceId, byte[] packet, int raceType) {
        // Answers the device at once with a type-91 packet carrying 0, then stops the stage,
        // empties the queue and echoes the three payload bytes in a type-93 packet before mapping
        // the reason.
        if (raceType == 90 && raceId == 7171) {
            logger.d("LorvevelRaceFotaMgr", "is Device Cancel Request");
            byte dataType = packet[6];
            byte valriTec = packet[7];
            byte cancelReason = packet[8];
            String msg = String.format("isDeviceCancelRequest: %02X, %02X, %02X", dataType, valriTec, cancelReason);
            logger.d("LorvevelRaceFotaMgr", msg);
            BasePacket responsePacket = new BasePacket((byte) 91, 7171, new byte[]{0});
            sendPacket(responsePacket);
            if (currentStage != null) {
                currentStage.stop();
            }

            stageQueue.clear();
            BasePacket cancelPacket = new BasePacket((byte) 93, 7171, new byte[]{dataType, valriTec, cancelReason});
            sendPacket(cancelPacket);
            // The reason byte is signed, so raw bytes 0xF0 to 0xF4 arrive as -16 to -12. Any value
            // not listed, such as 5, is reported as an unknown reason.
            switch (cancelReason) {
                case 0:
                    listenerManager.notifyError(FotaCommand.None, FotaStatus2.DEVICE_CANCELLED);
                    break;
                case 1:
                    listenerManager.notifyError(FotaCommand.None, FotaStatus2.DEVICE_CANCELLED_FOTA_FAIL);
                    break;
                case 2:
                    listenerManager.notifyError(FotaCommand.None, FotaStatus2.DEVICE_CANCELLED_FOTA_TIMEOUT);
                    break;
                case 3:
                    listenerManager.notifyError(FotaCommand.None, FotaStatus2.DEVICE_CANCELLED_PARTNER_LOSS);
                    break;
                case 4:
                    listenerManager.notifyError(FotaCommand.None, FotaStatus2.DEVICE_CANCELLED_FOTA_NOT_ALLOWED);
                    break;
                case -16:
                    listenerManager.notifyError(FotaCommand.None, FotaStatus2.DEVICE_CANCELLED_FOTA_SP_LOST);
                    break;
                case -15:
                    listenerManager.notifyError(FotaCommand.None, FotaStatus2.DEVICE_CANCELLED_FOTA_AGENT_LOST);
                    break;
                case -14:
                    listenerManager.notifyError(FotaCommand.None, FotaStatus2.DEVICE_CANCELLED_FOTA_BT_OFF);
                    break;
                case -13:
                    listenerManager.notifyError(FotaCommand.None, FotaStatus2.DEVICE_CANCELLED_FOTA_UNEXPECTED_RHO_ONGOING);
                    break;
                case -12:
                    listenerManager.notifyError(FotaCommand.None, FotaStatus2.DEVICE_CANCELLED_FOTA_UNEXPECTED_RHO_DONE);
                    break;
                default:
                    listenerManager.notifyError(FotaCommand.None, FotaStatus2.DEVICE_CANCELLED_FOTA_UNKNOWN_REASON);
                    break;
            }

            return true;
        } else {
            return false;
        }
    }

    public final boolean isLongPacketMode() {
        return longPacketMode;
    }

    public void reportStageProgress(Role role, FotaTask stage, int completedTasks, int totalTasks) {
        throw null;
    }

    public void resumeAfterReconnect() {
        throw null;
    }

    /**
     * Order of the dual query: agent and partner channel checks, both versions, both batteries
     * unless skipBatteryQuery is set, then role info and the TWS state query. stopPingTimerTask
     * runs first, which also stops any stage in flight.
     */
    public final void queryDualFotaInfo() {
        cancelPending = false;
        logger.d("LorvevelRaceFotaMgr", "queryDualFotaInfo");
        stopPingTimerTask();
        resetQueue();
        BasePacket.setAckRequired(false);
        stageQueue.offer(new CheckAgentChannelCommand(this));
        stageQueue.offer(new CheckPartnerChannelCommand(this));
        stageQueue.offer(new GetVersionCommand(this, Role.AGENT.getId()));
        stageQueue.offer(new GetVersionCommand(this, Role.PARTNER.getId()));
        if (!skipBatteryQuery) {
            stageQueue.offer(new GetBatteryCommand(this, Role.AGENT.getId()));
            stageQueue.offer(new GetBatteryCommand(this, Role.PARTNER.getId()));
        } else {
            logger.d("LorvevelRaceFotaMgr", "skip TwsGetBatery!");
        }
        stageQueue.offer(new QueryRoleInfoCommand(this));
        stageQueue.offer(new TwsQueryStateCommand(this));
        startNextStage();
    }

    /**
     * Order of the single query: info, agent battery, agent version, role info, then the FOTA
     * state query.
     */
    public final void querySingleFotaInfo() {
        cancelPending = false;
        logger.d("LorvevelRaceFotaMgr", "querySingleFotaInfo");
        stopPingTimerTask();
        resetQueue();
        BasePacket.setAckRequired(false);
        stageQueue.offer(new QuerySingleInfoCommand(this));
        stageQueue.offer(new GetBatteryCommand(this, Role.AGENT.getId()));
        stageQueue.offer(new GetVersionCommand(this, Role.AGENT.getId()));
        stageQueue.offer(new QueryRoleInfoCommand(this));
        stageQueue.offer(new QueryFotaStateCommand(this));
        startNextStage();
    }

    // Builds a new queue from the remaining stages, leaving out the ones skipped for the given kind.
    public final Queue<FotaTask> buildStageQueue(FotaTask.StageKind skipType) {
        // Drains stageQueue, so the old queue is empty afterwards, and keeps the remaining stages
        // in their order. It needs currentStage to be set and to return a list for skipType.
        Queue<FotaTask> queue = new ConcurrentLinkedQueue<>();
        LinkedList<BaseCommand> skippedStages = currentStage.getStagesForSkip(skipType);
        while (stageQueue.size() > 0) {
            FotaTask stage = stageQueue.poll();
            if (skippedStages.contains(stage)) {
                continue;
            }
            queue.add(stage);
        }
        return queue;
    }

    public final void notifyStatus(String status) {
        listenerManager.notifyStatus(status);
    }

    /**
     * completedCount is reset only when an earlier queue existed. A new queue object is created
     * every time.
     */
    public final void resetQueue() {
        if (stageQueue != null) {
            stageQueue.clear();
            completedCount = 0;
        }
        stageQueue = new ConcurrentLinkedQueue<>();
    }

    /**
     * Each stream is closed on its own, so one failing close does not keep the others open. All
     * three fields are cleared afterwards.
     */
    private void closeFileStreams() {
        InputStream[] streams = {mainFileStream, agentStream, partnerStream};
        for (InputStream stream : streams) {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                    logger.e(e);
                }
            }
        }
        mainFileStream = null;
        agentStream = null;
        partnerStream = null;
    }

    /**
     * Called from RetryTask on the timer thread and, by way of the main looper, from
     * LongPacketTimer. A timed-out CancelCommand is reported as a user cancel. When the stage
     * reaches its retry limit, its error and state command value 2 go out and the run ends.
     * Otherwise prePoolCmdQueue prepares the stage's commands again.
     */
    public final void retryAction() {
        logger.d("LorvevelRaceFotaMgr", "retryAction()");
        if (!connection.isConnected()) {
            logger.d("LorvevelRaceFotaMgr", "disconnected");
        } else if (currentStage == null) {
            logger.d("LorvevelRaceFotaMgr", "mCurrentStage is null");
        } else {
            try {
                if (currentStage instanceof CancelCommand) {
                    listenerManager.notifyError(FotaCommand.None, FotaStatus2.USER_CANCELLED);
                    connection.notifyActivity("LorvevelFOTA");
                    fotaRunning = false;
                } else if (currentStage.isRetryUpToLimit()) {
                    listenerManager.notifyError(currentStage.getStageType(), currentStage.getErrorCode());
                    sendStateCommand((byte) 2);
                    connection.notifyActivity("LorvevelFOTA");
                    fotaRunning = false;
                } else {
                    connection.notifyActivity("LorvevelFOTA");
                    currentStage.prePoolCmdQueue();
                }
            } catch (Exception e) {
                logger.e(e);
            }
        }
    }

    /**
     * Payload {7, role, value}, with role 3 in dual mode and 1 otherwise. For example, a stage
     * error in a dual run sends {7, 3, 1}.
     */
    public final void sendStateCommand(byte value) {
        int role = dualMode ? 3 : 1;
        sendPacket(new BasePacket((byte) 90, 7171, new byte[]{7, (byte) role, value}));
    }

    public final boolean sendPacket(BasePacket packet) {
        // The result is whatever sendData reports for the raw bytes.
        return connection.sendData(packet.getRaw());
    }

    /**
     * Runs on the ping Timer's thread every 9 s.
     */
    public final void onPingTimer() {
        if (!connection.isConnected()) {
            logger.d("LorvevelRaceFotaMgr", "Device is disconnected, so stop the ping task");
            stopPingTimerTask();
            return;
        }
        int noRespCount = PingCommand.getNoRespCount();
        // A count above 3 stops the ping and reports PING_FAIL. The log prints one less than the
        // count.
        if (noRespCount > 3) {
            logger.d("LorvevelRaceFotaMgr",
                    "Error, the No Resp Count of Ping = " + (noRespCount - 1) + " is out of expectation");
            stopPingTimerTask();
            listenerManager.notifyError(FotaCommand.Ping, FotaStatus2.PING_FAIL);
        } else {
            // A plain lock() is used here, so the ping waits for any packet being handled. It then
            // stops the current stage and replaces the whole queue with a single PingCommand,
            // which also resets completedCount.
            pingLock.lock();
            try {
                if (currentStage != null) {
                    currentStage.stop();
                }
                resetQueue();
                stageQueue.offer(new PingCommand(this, Role.AGENT.getId()));
                startNextStage();
            } finally {
                pingLock.unlock();
            }
        }
    }

    /**
     * Each array needs at least two bytes, read little-endian; for example, an agent state of
     * {0x00, 0x03} gives 0x0300 = 768. Listeners get the hex text and the value before the fields
     * are stored.
     */
    public final void setDualHistoryState(byte[] agentState, byte[] partnerState) {
        String agentStateStr = ByteUtils.bytesToHexString(agentState);
        logger.d("LorvevelRaceFotaMgr", "RACE_FOTA_DUAL_DEVICES_QUERY_STATE agent state: " + agentStateStr);
        listenerManager.notifyHistoryState(Role.AGENT.getId(), agentStateStr,
                ByteUtils.bytesToU16(agentState[1], agentState[0]));
        String partnerStateStr = ByteUtils.bytesToHexString(partnerState);
        logger.d("LorvevelRaceFotaMgr", "RACE_FOTA_DUAL_DEVICES_QUERY_STATE partner state: " + partnerStateStr);
        listenerManager.notifyHistoryState(Role.PARTNER.getId(), partnerStateStr,
                ByteUtils.bytesToU16(partnerState[1], partnerState[0]));
        agentQueryState = (agentState[1] & 0xff) << 8 | agentState[0] & 0xff;
        partnerQueryState = partnerState[0] & 0xff | (partnerState[1] & 0xff) << 8;
        onDualHistoryState();
    }

    public final void setDeviceFlag(boolean deviceFlag) {
        this.deviceFlag = deviceFlag;
        listenerManager.notifyDeviceFlag(deviceFlag);
    }

    public final void setAgentFwVersion(byte[] version) {
        agentFwVersion = ByteUtils.toText(version);
        listenerManager.notifyFwVersion(Role.AGENT.getId(), agentFwVersion);
    }

    public final void setPartnerFwVersion(byte[] version) {
        partnerFwVersion = ByteUtils.toText(version);
        listenerManager.notifyFwVersion(Role.PARTNER.getId(), partnerFwVersion);
    }

    public final void setCheckEnabled(boolean checkEnabled) {
        this.autoRetry = checkEnabled;
    }

    public final void setAgentResumePosition(int agentResumePosition) {
        this.agentResumePosition = agentResumePosition;
    }

    public final void setAgentBattery(int agentBattery) {
        this.agentBattery = agentBattery;
    }

    public final void setPartnerResumePosition(int partnerResumePosition) {
        this.partnerResumePosition = partnerResumePosition;
    }

    public final void setPartnerBattery(int partnerBattery) {
        this.partnerBattery = partnerBattery;
    }

    public final void setDeviceRole(byte deviceRole) {
        this.deviceRole = deviceRole;
    }

    /**
     * Same decoding as setDualHistoryState, applied to one device.
     */
    public final void setHistoryState(byte[] state) {
        logger.d("LorvevelRaceFotaMgr", "setHistoryState");
        String stateStr = ByteUtils.bytesToHexString(state);
        logger.d("LorvevelRaceFotaMgr", "RACE_FOTA_QUERY_STATE resp state: " + stateStr);
        listenerManager.notifyHistoryState(Role.AGENT.getId(), stateStr, ByteUtils.bytesToU16(state[1], state[0]));
        historyState = (state[1] & 0xff) << 8 | state[0] & 0xff;
        onSingleHistoryState();
    }

    public final void setRetryIntervalMs(int retryIntervalMs) {
        this.retryIntervalMs = retryIntervalMs;
    }

    public final void setDataLength(int dataLength) {
        // The data length is static on BaseCommand, so it applies to every command, not only this
        // manager's.
        BaseCommand.setDataLength(dataLength);
    }

    public final void setDeviceChannel(byte deviceChannel) {
        this.deviceChannel = deviceChannel;
    }

    /**
     * Called for an answer to a stage that is not complete yet.
     */
    public final void handleNextCmd(int respType) {
        // With no queued commands, the stage waits for its answer under the response timer, which
        // is armed with longPacketTimeoutMs.
        if (currentStage.isCmdQueueEmpty()) {
            logger.d("LorvevelRaceFotaMgr", "mCurrentStage.isCmdQueueEmpty()");
            startDefaultRspTimer();
        } else {
            // In long-packet mode the next command goes out only once no response is pending, and
            // the long-packet thread is stopped first. Otherwise it goes out only when the
            // answer's type matches the stage's response type; any other type sends nothing.
            if (longPacketMode) {
                if (currentStage.getPendingRespCount() != 0) {
                    return;
                }
                stopLongPacketTimer();
            } else if (respType != currentStage.getRespType()) {
                return;
            }
            logger.d("LorvevelRaceFotaMgr", currentStage.getClass().getSimpleName() + ": send next cmd");
            currentStage.pollCmdQueue();
        }
    }

    /**
     * Options map as follows: level becomes batteryThreshold, bandCount the data length, and
     * stageCount the retry times. The last two are static on BaseCommand. The ping is stopped and
     * these settings change before the null check, so a null agent path throws with them already
     * applied.
     */
    public final void startDualFota(String agentFilePath, String partnerFilePath, DefaultEqLow options) {
        cancelPending = false;
        logger.d("LorvevelRaceFotaMgr", "startDualFota Ver:3.10.0.5");
        logger.d("LorvevelRaceFotaMgr", "agentFilePath:" + agentFilePath);
        stopPingTimerTask();
        dualMode = true;
        dualOptions = options;
        batteryThreshold = options.level;
        BaseCommand.setDataLength(options.bandCount);
        BaseCommand.setRetryTimes(dualOptions.stageCount);
        if (agentFilePath == null) {
            throw new IllegalArgumentException("file path null");
        }
        logger.d("LorvevelRaceFotaMgr", "fota bin: " + agentFilePath);
        try {
            closeFileStreams();
            mainFileStream = null;
            agentStream = null;
            partnerStream = null;
            // Without a partner path, the one image goes to mainFileStream; with one, each device
            // gets its own stream.
            if (partnerFilePath == null) {
                mainFileStream = new FileInputStream(new File(agentFilePath));
            } else {
                logger.d("LorvevelRaceFotaMgr", "partnerFilePath:" + partnerFilePath);
                agentStream = new FileInputStream(new File(agentFilePath));
                partnerStream = new FileInputStream(new File(partnerFilePath));
            }
        } catch (FileNotFoundException e) {
            // A missing file is reported and no stages are queued; any stream already opened is
            // closed.
            closeFileStreams();
            e.printStackTrace();
            listenerManager.notifyError(FotaCommand.None, FotaStatus2.FOTA_BIN_FILE_NOT_FOUND);
            return;
        }
        startTwsResumableEraseFotaV2Storage();
    }

    public final void addListener(String name, FotaListener listener) {
        listenerManager.addListener(name, listener);
    }

    /**
     * Same setup as the path overload, but with in-memory images, so no file error can occur. A
     * null partner array means one image for both.
     */
    public final void startDualFota(byte[] agentFile, byte[] partnerFile, DefaultEqLow options) {
        cancelPending = false;
        logger.d("LorvevelRaceFotaMgr", "startDualFota Ver:3.10.0.5");
        stopPingTimerTask();
        dualMode = true;
        dualOptions = options;
        batteryThreshold = options.level;
        BaseCommand.setDataLength(options.bandCount);
        BaseCommand.setRetryTimes(dualOptions.stageCount);
        if (agentFile == null) {
            throw new IllegalArgumentException("file null");
        }
        closeFileStreams();
        if (partnerFile == null) {
            mainFileStream = new ByteArrayInputStream(agentFile);
        } else {
            agentStream = new ByteArrayInputStream(agentFile);
            partnerStream = new ByteArrayInputStream(partnerFile);
        }
        startTwsResumableEraseFotaV2Storage();
    }

    /**
     * Uses the dualMode of the last run started.
     */
    public void cancel() {
        logger.d("LorvevelRaceFotaMgr", "Cancel()");
        cancelFota(dualMode);
    }

    public final void startLongPacketTimer() {
        logger.d("LorvevelRaceFotaMgr", "startLongPacketTimer()");
        try {
            // Any earlier thread is interrupted first, so only one LongPacketTimer is referenced
            // at a time.
            if (longPacketLock.tryLock() || longPacketLock.tryLock(3000L, TimeUnit.MILLISECONDS)) {
                stopLongPacketTimer();
                longPacketThread = new LongPacketTimer();
                longPacketThread.start();
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            longPacketLock.unlock();
        }
    }

    /**
     * Does nothing during a commit. During a role switch the cancel is deferred to
     * onHostInitialized. Otherwise timers, stage and queue are stopped here, and the cancel stage
     * is posted to the main thread.
     */
    public final void cancelFota(boolean dualMode) {
        if (commitInProgress) {
            logger.d("LorvevelRaceFotaMgr", "cancelFota: mIsDoingCommit = " + commitInProgress);
            return;
        }
        if (rhoInProgress) {
            cancelAfterRho = true;
        }
        stopPingTimerTask();
        stopLongPacketTimer();
        stopRspRelatedTimer();
        if (currentStage != null) {
            logger.d("LorvevelRaceFotaMgr", "stopping: " + currentStage.getClass().getSimpleName());
            currentStage.stop();
        }
        if (stageQueue != null) {
            stageQueue.clear();
        }
        this.dualMode = dualMode;
        logger.d("LorvevelRaceFotaMgr", "SendCancelCmd");
        // The runnable reads cancelAfterRho when it runs, not when it is posted. It sets
        // currentRole back to AGENT in both cases.
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    currentRole = Role.AGENT;
                    if (!cancelAfterRho) {
                        connection.notifyActivity("LorvevelFOTA");
                        startCancelStage((byte) 0);
                    }
                } catch (Exception e) {
                    logger.e(e);
                }
            }
        });
    }

    public final void startPingTimerTask() {
        logger.d("LorvevelRaceFotaMgr", "startPingTimerTask");
        try {
            // Stopping the old ping also stops the current stage. The wake lock uses PowerManager
            // level 1 (PARTIAL_WAKE_LOCK) with a 600000 ms (10 minute) limit, and the first ping
            // fires after 9 s, then every 9 s.
            if (responseLock.tryLock() || responseLock.tryLock(3000L, TimeUnit.MILLISECONDS)) {
                stopPingTimerTask();
                fotaRunning = true;
                PingCommand.resetNoRespCount();
                pingTimer = new Timer();
                pingTimerTask = new PingTimerTask();
                wakeLock = ((PowerManager) context.getSystemService("power")).newWakeLock(1, "MyApp::MyWakelockTag");
                wakeLock.acquire(600000L);
                logger.d("LorvevelRaceFotaMgr", "acquire WakeLock");
                pingTimer.scheduleAtFixedRate(pingTimerTask, 9000L, 9000L);
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            responseLock.unlock();
        }
    }

    public final boolean getDeviceFlag() {
        return deviceFlag;
    }

    /**
     * stageCount is taken before the poll, so for a queue of 14 stages it is 14 while 13 remain.
     * An empty queue, or an exception from start, is reported as EXCEPTION.
     */
    public final void startNextStage() {
        try {
            fotaRunning = true;
            stageCount = stageQueue.size();
            completedCount = 0;
            FotaTask stage = stageQueue.poll();
            currentStage = stage;
            if (stage != null) {
                stage.start();
            } else {
                listenerManager.notifyError(FotaCommand.None, FotaStatus2.EXCEPTION);
            }
        } catch (Exception e) {
            logger.e(e);
            listenerManager.notifyError(FotaCommand.None, FotaStatus2.EXCEPTION);
        }
    }

    public void onStageResponse(byte[] data, int raceType, int raceId, int payloadOffset) {
        throw null;
    }

    /**
     * Stage order: transaction, state query, clear state, compare chain, erase chain, state 512,
     * program, states 513 and 528, finalize, verify, state 529, then the same query object again.
     */
    public final void startResumableEraseProgramFotaV2Storage() {
        cancelPending = false;
        logger.d("LorvevelRaceFotaMgr", "startResumableEraseProgramFotaV2Storage Ver:3.10.0.5");
        resetQueue();
        stageQueue.offer(new StartTransactionCommand(this, false));
        QueryFotaStateCommand queryStateCommand = new QueryFotaStateCommand(this);
        stageQueue.offer(queryStateCommand);
        stageQueue.offer(new ClearStateCommand(this));
        BaseCommand compareChain = new CompareChain(this);
        BaseCommand eraseChain = new EraseChain(this);
        WriteStateCommand state512 = new WriteStateCommand(this, 512);
        ProgramStage programStage = new ProgramStage(this);
        WriteStateCommand state513 = new WriteStateCommand(this, 513);
        WriteStateCommand state528 = new WriteStateCommand(this, 528);
        FinalizeStage finalizeStage = new FinalizeStage(this);
        VerifyCommand verifyCommand = new VerifyCommand(this);
        WriteStateCommand state529 = new WriteStateCommand(this, 529);
        // Skip links: Compare_stages drops the erase chain. CompareErase_stages drops the erase
        // chain, state 512 and program. Erase_stages drops state 512 and program. All_stages drops
        // everything from state 512 through finalize, so verify, state 529 and the final query
        // still run.
        compareChain.addStageForSkip(FotaTask.StageKind.Compare_stages, eraseChain);
        compareChain.addStageForSkip(FotaTask.StageKind.CompareErase_stages, eraseChain);
        compareChain.addStageForSkip(FotaTask.StageKind.CompareErase_stages, state512);
        compareChain.addStageForSkip(FotaTask.StageKind.CompareErase_stages, programStage);
        eraseChain.addStageForSkip(FotaTask.StageKind.Erase_stages, state512);
        eraseChain.addStageForSkip(FotaTask.StageKind.Erase_stages, programStage);
        eraseChain.addStageForSkip(FotaTask.StageKind.All_stages, state512);
        eraseChain.addStageForSkip(FotaTask.StageKind.All_stages, programStage);
        eraseChain.addStageForSkip(FotaTask.StageKind.All_stages, state513);
        eraseChain.addStageForSkip(FotaTask.StageKind.All_stages, state528);
        eraseChain.addStageForSkip(FotaTask.StageKind.All_stages, finalizeStage);
        stageQueue.offer(compareChain);
        stageQueue.offer(eraseChain);
        stageQueue.offer(state512);
        stageQueue.offer(programStage);
        stageQueue.offer(state513);
        stageQueue.offer(state528);
        stageQueue.offer(finalizeStage);
        stageQueue.offer(verifyCommand);
        stageQueue.offer(state529);
        stageQueue.offer(queryStateCommand);
        startNextStage();
    }

    /**
     * Stops all three timers, closes the streams and removes both listeners. The queue and the
     * current stage are kept; exceptions are only logged.
     */
    public void destroy() {
        logger.e("LorvevelRaceFotaMgr", "destroy()");
        try {
            fotaRunning = false;
            stopRspRelatedTimer();
            stopLongPacketTimer();
            stopPingTimerTask();
            closeFileStreams();
            if (connection != null) {
                connection.removeHostStateListener("LorvevelRaceFotaMgr");
                connection.removeHostDataListener("LorvevelRaceFotaMgr");
            }
        } catch (Exception e) {
            logger.e(e);
        }
    }

    public final void startDefaultRspTimer() {
        startRspTimer(longPacketTimeoutMs);
    }

    /**
     * The flags are set before the queue is replaced, so the disconnect the switch causes leads to
     * a reconnect. Starting from zero, the fourth call fails here with RHO_FAIL and no request is
     * sent.
     */
    public final void doRoleSwitch() {
        cancelPending = false;
        skipBatteryQuery = false;
        rhoInProgress = true;
        stopPingTimerTask();
        resetQueue();
        if (++rhoCount > 3) {
            logger.e("LorvevelRaceFotaMgr", "RHO more than 3 times");
            rhoInProgress = false;
            fotaRunning = false;
            listenerManager.notifyError(FotaCommand.None, FotaStatus2.RHO_FAIL);
            return;
        }
        stageQueue.offer(new RoleSwitchRequest(this));
        startNextStage();
        // currentRole flips as soon as the request starts, before any answer confirms the switch.
        if (currentRole == Role.AGENT) {
            currentRole = Role.PARTNER;
        } else {
            currentRole = Role.AGENT;
        }
    }

    public final void startRspTimer(int delayMs) {
        logger.d("LorvevelRaceFotaMgr", "startRspTimer");
        try {
            // One-shot: any pending timer is cancelled first, which works inside the lock because
            // the lock is reentrant.
            if (responseLock.tryLock() || responseLock.tryLock(3000L, TimeUnit.MILLISECONDS)) {
                stopRspRelatedTimer();
                responseTimer = new Timer();
                responseTimerTask = new RetryTask();
                responseTimer.schedule(responseTimerTask, delayMs);
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            responseLock.unlock();
        }
    }

    public final void setLongPacketMode(boolean longPacketMode) {
        this.longPacketMode = longPacketMode;
    }

    /**
     * Both callers shown pass reason 0. The whole queue is replaced by one CancelCommand for the
     * current mode.
     */
    public final void startCancelStage(byte reason) {
        cancelPending = false;
        resetQueue();
        stageQueue.offer(new CancelCommand(this, dualMode, reason));
        startNextStage();
    }

    public final void setModeFlag(boolean modeFlag) {
        this.modeFlag = modeFlag;
    }

    /**
     * Starts the first stage directly instead of through startNextStage, so fotaRunning is not set
     * here and completedCount is reset only when an earlier queue existed. Order: agent battery,
     * then commit.
     */
    public final void startSingleCommit() {
        cancelPending = false;
        logger.d("LorvevelRaceFotaMgr", "startSingleCommit");
        stopPingTimerTask();
        commitInProgress = true;
        resetQueue();
        stageQueue.offer(new GetBatteryCommand(this, Role.AGENT.getId()));
        stageQueue.offer(new CommitCommand(this));
        stageCount = stageQueue.size();
        currentStage = stageQueue.poll();
        currentStage.start();
    }

    public final void setConfigFlag(boolean configFlag) {
        this.configFlag = configFlag;
    }

    public final void startSingleCommit(int batteryThreshold) {
        this.batteryThreshold = batteryThreshold;
        startSingleCommit();
    }

    public final int getBatteryThreshold() {
        logger.d("LorvevelRaceFotaMgr", "battery thrd: " + batteryThreshold);
        return batteryThreshold;
    }

    /**
     * A null filePath throws NullPointerException from the File constructor, after the ping has
     * been stopped and the streams closed.
     */
    public final void startSingleFota(String filePath, DefaultEqHigh options) {
        cancelPending = false;
        logger.d("LorvevelRaceFotaMgr", "startSingleFota Ver:3.10.0.5");
        logger.d("LorvevelRaceFotaMgr", "filePath:" + filePath);
        stopPingTimerTask();
        dualMode = false;
        singleOptions = options;
        batteryThreshold = options.level;
        BaseCommand.setDataLength(options.bandCount);
        BaseCommand.setRetryTimes(options.stageCount);
        closeFileStreams();
        try {
            mainFileStream = new FileInputStream(new File(filePath));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            listenerManager.notifyError(FotaCommand.None, FotaStatus2.FOTA_BIN_FILE_NOT_FOUND);
            return;
        }
        startResumableEraseProgramFotaV2Storage();
    }

    public final int getAgentResumePosition() {
        return agentResumePosition;
    }

    /**
     * The null check comes after the options are applied, so a null array throws with them already
     * changed.
     */
    public final void startSingleFota(byte[] file, DefaultEqHigh options) {
        cancelPending = false;
        logger.d("LorvevelRaceFotaMgr", "startSingleFota Ver:3.10.0.5");
        stopPingTimerTask();
        dualMode = false;
        singleOptions = options;
        batteryThreshold = options.level;
        BaseCommand.setDataLength(options.bandCount);
        BaseCommand.setRetryTimes(options.stageCount);
        if (file == null) {
            throw new IllegalArgumentException("file null");
        }
        closeFileStreams();
        mainFileStream = new ByteArrayInputStream(file);
        startResumableEraseProgramFotaV2Storage();
    }

    public final int getAgentBattery() {
        return agentBattery;
    }

    /**
     * Order: agent battery, partner battery, then the TWS commit request. Like startSingleCommit,
     * it bypasses startNextStage.
     */
    public final void startTwsCommit() {
        cancelPending = false;
        logger.d("LorvevelRaceFotaMgr", "startTwsCommit");
        stopPingTimerTask();
        commitInProgress = true;
        resetQueue();
        stageQueue.offer(new GetBatteryCommand(this, Role.AGENT.getId()));
        stageQueue.offer(new GetBatteryCommand(this, Role.PARTNER.getId()));
        stageQueue.offer(new TwsCommitRequest(this));
        stageCount = stageQueue.size();
        currentStage = stageQueue.poll();
        currentStage.start();
    }

    public final InputStream getMainFileStream() {
        return mainFileStream;
    }

    public final void startTwsCommit(int batteryThreshold) {
        this.batteryThreshold = batteryThreshold;
        startTwsCommit();
    }

    public final InputStream getAgentStream() {
        return agentStream;
    }

    /**
     * Stage order: transaction, TWS state query, compare chain, erase chain, clear state, start
     * transaction, state 768, TWS write 768, check, state 769, TWS write 769, state 784, finalize,
     * verify, state 785, then the same query object again.
     */
    public final void startTwsResumableEraseFotaV2Storage() {
        cancelPending = false;
        logger.d("LorvevelRaceFotaMgr", "startTwsResumableEraseFotaV2Storage Ver:3.10.0.5");
        resetQueue();
        stageQueue.offer(new StartTransactionCommand(this, true));
        TwsQueryStateCommand queryStateCommand = new TwsQueryStateCommand(this);
        stageQueue.offer(queryStateCommand);
        BaseCommand compareChain = new TwsCompareChain(this);
        BaseCommand eraseChain = new TwsEraseChain(this);
        ClearStateCommand clearStateCommand = new ClearStateCommand(this);
        TwsStartTransactionCommand eraseStage = new TwsStartTransactionCommand(this);
        WriteStateCommand state768 = new WriteStateCommand(this, 768);
        TwsWriteStateCommand program768 = new TwsWriteStateCommand(this, 768);
        TwsCheckStage checkStage = new TwsCheckStage(this);
        WriteStateCommand state769 = new WriteStateCommand(this, 769);
        TwsWriteStateCommand program769 = new TwsWriteStateCommand(this, 769);
        WriteStateCommand state784 = new WriteStateCommand(this, 784);
        TwsFinalizeStage finalizeStage = new TwsFinalizeStage(this);
        VerifyCommand verifyCommand = new VerifyCommand(this);
        WriteStateCommand state785 = new WriteStateCommand(this, 785);
        // Partner_Erase_stages drops the transaction and both TWS writes but keeps states 768 and
        // 769 and the check. Single_StateUpdate_stages drops only clear state and states 768 and
        // 769. All_stages drops everything from the transaction through finalize.
        compareChain.addStageForSkip(FotaTask.StageKind.Compare_stages, eraseChain);
        compareChain.addStageForSkip(FotaTask.StageKind.Compare_stages, clearStateCommand);
        compareChain.addStageForSkip(FotaTask.StageKind.Compare_stages, state768);
        compareChain.addStageForSkip(FotaTask.StageKind.Compare_stages, state769);
        compareChain.addStageForSkip(FotaTask.StageKind.CompareErase_stages, eraseChain);
        compareChain.addStageForSkip(FotaTask.StageKind.CompareErase_stages, eraseStage);
        compareChain.addStageForSkip(FotaTask.StageKind.CompareErase_stages, state768);
        compareChain.addStageForSkip(FotaTask.StageKind.CompareErase_stages, program768);
        compareChain.addStageForSkip(FotaTask.StageKind.CompareErase_stages, checkStage);
        compareChain.addStageForSkip(FotaTask.StageKind.CompareErase_stages, state769);
        compareChain.addStageForSkip(FotaTask.StageKind.CompareErase_stages, program769);
        eraseChain.addStageForSkip(FotaTask.StageKind.Erase_stages, eraseStage);
        eraseChain.addStageForSkip(FotaTask.StageKind.Erase_stages, state768);
        eraseChain.addStageForSkip(FotaTask.StageKind.Erase_stages, program768);
        eraseChain.addStageForSkip(FotaTask.StageKind.Erase_stages, checkStage);
        eraseChain.addStageForSkip(FotaTask.StageKind.Erase_stages, state769);
        eraseChain.addStageForSkip(FotaTask.StageKind.Erase_stages, program769);
        eraseChain.addStageForSkip(FotaTask.StageKind.Partner_Erase_stages, eraseStage);
        eraseChain.addStageForSkip(FotaTask.StageKind.Partner_Erase_stages, program768);
        eraseChain.addStageForSkip(FotaTask.StageKind.Partner_Erase_stages, program769);
        eraseChain.addStageForSkip(FotaTask.StageKind.All_stages, eraseStage);
        eraseChain.addStageForSkip(FotaTask.StageKind.All_stages, state768);
        eraseChain.addStageForSkip(FotaTask.StageKind.All_stages, program768);
        eraseChain.addStageForSkip(FotaTask.StageKind.All_stages, checkStage);
        eraseChain.addStageForSkip(FotaTask.StageKind.All_stages, state769);
        eraseChain.addStageForSkip(FotaTask.StageKind.All_stages, program769);
        eraseChain.addStageForSkip(FotaTask.StageKind.All_stages, state784);
        eraseChain.addStageForSkip(FotaTask.StageKind.All_stages, finalizeStage);
        eraseChain.addStageForSkip(FotaTask.StageKind.Single_StateUpdate_stages, clearStateCommand);
        eraseChain.addStageForSkip(FotaTask.StageKind.Single_StateUpdate_stages, state768);
        eraseChain.addStageForSkip(FotaTask.StageKind.Single_StateUpdate_stages, state769);
        stageQueue.offer(compareChain);
        stageQueue.offer(eraseChain);
        stageQueue.offer(clearStateCommand);
        stageQueue.offer(eraseStage);
        stageQueue.offer(state768);
        stageQueue.offer(program768);
        stageQueue.offer(checkStage);
        stageQueue.offer(state769);
        stageQueue.offer(program769);
        stageQueue.offer(state784);
        stageQueue.offer(finalizeStage);
        stageQueue.offer(verifyCommand);
        stageQueue.offer(state785);
        stageQueue.offer(queryStateCommand);
        startNextStage();
    }

    // The names FotaExManager calls these by.

    public void cancelFota() {
        cancel();
    }

    public final void startPingTimer() {
        startPingTimerTask();
    }

    public final void queryDualStates() {
        queryDualFotaInfo();
    }

    public final void querySingleState() {
        querySingleFotaInfo();
    }

    public final void startTwsFota(String agentFilePath, String partnerFilePath, DefaultEqLow options) {
        startDualFota(agentFilePath, partnerFilePath, options);
    }

    public final void startTwsFotaFromBytes(byte[] agentFile, byte[] partnerFile, DefaultEqLow options) {
        startDualFota(agentFile, partnerFile, options);
    }

    public final void startSingleFotaFromBytes(byte[] file, DefaultEqHigh options) {
        startSingleFota(file, options);
    }

    public final void startTwsCommitWithBattery(int batteryThreshold) {
        startTwsCommit(batteryThreshold);
    }

    public final void startSingleCommitWithBattery(int batteryThreshold) {
        startSingleCommit(batteryThreshold);
    }

    public final void startRoleSwitch() {
        doRoleSwitch();
    }

    public final void registerCallback(String name, FotaListener listener) {
        addListener(name, listener);
    }

    public final void setRetryInterval(int retryIntervalMs) {
        setRetryIntervalMs(retryIntervalMs);
    }

    public final void setPollingMode(boolean longPacketMode) {
        setLongPacketMode(longPacketMode);
    }

    /** The pause between long-packet rounds, in ms. */
    public final void setTransferMode(int delayMs) {
        longPacketDelayMs = delayMs;
    }

    public final void setSuspendFlag(boolean flag) {
        setConfigFlag(flag);
    }

    public final void setRetryFlag(boolean flag) {
        setModeFlag(flag);
    }

    /** Drops what an earlier run left before a new one connects. */
    public final void prepareFota() {
        stopPingTimerTask();
        resetQueue();
    }

    public final void logMessage(String tag) {
        // Logs "destroyed" under the given tag and nothing else.
        logger.d(tag, "destroyed");
    }

    /** Arms the answer timer for ms. */
    public final void startTimeout(int ms) {
        startRspTimer(ms);
    }

    public final void setCommitFlag(boolean agentIsRight) {
        setDeviceFlag(agentIsRight);
    }

    public final void onDualQueryState(byte[] agentState, byte[] partnerState) {
        setDualHistoryState(agentState, partnerState);
    }

    public final void notifyRecoveryStep(FotaRecoveryStep step) {
        listenerManager.notifySingleAction(step);
    }

    /**
     * Runs on the ping Timer's thread, not on the main thread.
     */
    public class PingTimerTask extends TimerTask {
        @Override
        public final void run() {
            onPingTimer();
        }
    }

    /**
     * Waits in 5 ms steps and sends the stage's next command once enough responses have arrived.
     * If the time budget runs out first, it hands over to retryAction on the main thread.
     */
    public class LongPacketTimer extends Thread {
        public boolean interruptRequested = false;

        @Override
        public final void interrupt() {
            logger.d("LorvevelRaceFotaMgr", "LongPacketTimer: interrupt");
            interruptRequested = true;
            super.interrupt();
        }

        @Override
        public final void run() {
            super.run();
            logger.d("LorvevelRaceFotaMgr", "LongPacketTimer run()");
            int elapsedTime = 0;
            int waitTime = 0;
            try {
                while (!interruptRequested && elapsedTime < longPacketTimeoutMs) {
                    Thread.sleep(5L);
                    if (interruptRequested) {
                        logger.d("LorvevelRaceFotaMgr", "LongPacketTimer return");
                        return;
                    }
                    if (!connection.isConnected()) {
                        logger.d("LorvevelRaceFotaMgr", "LongPacketTimer: disconnected");
                        return;
                    }
                    // One round lasts until waitTime reaches longPacketDelayMs. With the default
                    // 350, that takes 71 sleeps of 5 ms, and 350 is then added to elapsedTime.
                    if (waitTime < longPacketDelayMs) {
                        waitTime += 5;
                        continue;
                    }
                    elapsedTime += waitTime;
                    if (currentStage == null) {
                        logger.d("LorvevelRaceFotaMgr", "LongPacketTimer: mCurrentStage is null ");
                        return;
                    }
                    // A queued command goes out once the pending count drops below
                    // retryIntervalMs, and the thread ends after sending it. Otherwise a new round
                    // starts.
                    int needRetry = retryIntervalMs - currentStage.getPendingRespCount();
                    if (!currentStage.isCmdQueueEmpty() && needRetry > 0) {
                        currentStage.pollCmdQueue();
                        logger.d("LorvevelRaceFotaMgr", "LongPacketTimer: return");
                        return;
                    }
                    waitTime = 0;
                }
                // Reached only when the budget runs out. With defaults, 26 rounds bring
                // elapsedTime to 9100 ms, the thread pauses 1 s more, and retryAction is posted.
                if (!interruptRequested && elapsedTime >= longPacketTimeoutMs) {
                    Thread.sleep(1000L);
                    logger.d("LorvevelRaceFotaMgr", "LongPacketTimer: retryAction");
                    new Handler(context.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            FotaManager.this.retryAction();
                        }
                    });
                }
            } catch (Exception e) {
                logger.e(e);
            }
            logger.d("LorvevelRaceFotaMgr", "LongPacketTimer: return");
        }
    }

    /**
     * Runs retryAction on the response Timer's thread, whereas LongPacketTimer posts it to the
     * main thread.
     */
    public class RetryTask extends TimerTask {
        @Override
        public final void run() {
            logger.d("LorvevelRaceFotaMgr", "RetryTask()");
            retryAction();
        }
    }
}
