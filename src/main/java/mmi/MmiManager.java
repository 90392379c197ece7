/*
 * Runs device commands one at a time as a queue of Stage objects over a host Connection. Each
 * enqueue call adds a stage, and startPollStageQueue starts it if no stage is current. The host
 * packet listener matches incoming frames against the current stage and handles its response, then
 * starts the next queued stage or releases the connection when the queue is empty. A one-shot
 * response timer armed by startRspTimer5 lets RspTimeoutTask retry or abandon a stage that got no
 * answer. Share-mode and app-common notifications are consumed before stage matching and are
 * passed on through MmiListenerManager; stageLock guards the current stage and the queue, and
 * timerLock guards the timer fields.
 */
package mmi;

import util.ByteUtils;

import host.Connection;
import host.HostPacketListener;
import host.HostScheduler;
import host.HostStateListener;

import com.lorvevel.liblogger.LorvevelLogger;

import event.AncEventType;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import link.Transport;

import mmi.stage.AuthStage;
import mmi.stage.ConfigStage;
import mmi.stage.ConnectStage;
import mmi.stage.GetTouchEnableStatus;
import mmi.stage.HandshakeStage;
import mmi.stage.QueryStage;
import mmi.stage.ReadAncNv1568;
import mmi.stage.ReadStage;
import mmi.stage.ResetStage;
import mmi.stage.SetAdvancedPassthroughStatus;
import mmi.stage.SetAutoPowerOffStatus;
import mmi.stage.SetGameChatMixRatio;
import mmi.stage.SetGameMicVolume;
import mmi.stage.SetInearEnableStatus;
import mmi.stage.SetShareMode;
import mmi.stage.SetSidetoneLevel;
import mmi.stage.SetSidetoneState;
import mmi.stage.SetTouchEnableStatus;
import mmi.stage.Stage;
import mmi.stage.SyncStage;

import protocol.packet.PacketHeader;

public class MmiManager {
    /**
     * Runs on the timer's own thread once the response delay has elapsed, then retries or abandons
     * the current stage while holding stageLock.
     */
    public class RspTimeoutTask extends TimerTask {
        @Override
        public final void run() {
            MmiManager.this.logger.d("AirohaMmiMgr1568", "RspTimeoutTask()");
            // Reset before anything else, so a custom value set through setTimeout lasts only
            // until a timeout fires, even if the lock wait below fails.
            setTimeout(MmiManager.defaultTimeout);

            try {
                // Waits up to 5000 ms for stageLock, which the packet listener also holds while it
                // handles a response. Giving up skips the timeout handling entirely.
                if (!MmiManager.this.stageLock.tryLock()) {
                    if (!MmiManager.this.stageLock.tryLock(5000, TimeUnit.MILLISECONDS)) {
                        return;
                    }
                }
                // A task cancelled or replaced while waiting for the lock no longer owns the stage.
                if (MmiManager.this.rspTimerTask != this) {
                    return;
                }
                // End the fired timer's thread, then forget it so a later stopRspTimer3 finds none
                // to cancel.
                Timer firedTimer = MmiManager.this.rspTimer;
                if (firedTimer != null) {
                    firedTimer.cancel();
                }
                setRspTimer(MmiManager.this, null);
                // With no current stage there is nothing to retry, so only the connection is
                // released.
                if (MmiManager.getCurrentStage(MmiManager.this) == null) {
                    setCurrentStage(MmiManager.this, null);
                    MmiManager.this.connection.release("AirohaMMI1568");
                    return;
                }
                String simpleName = MmiManager.getCurrentStage(MmiManager.this).getSimpleName();
                MmiManager.this.logger.d("AirohaMmiMgr1568", simpleName + ": RspTimeoutTask");
                // When doRetry returns true, the stage stays current and nothing else happens
                // here. When it returns false, the queued stages are dropped as well.
                if (!MmiManager.getCurrentStage(MmiManager.this).doRetry()) {
                    clearStageQueue();
                    // Read before currentStage is cleared on the next line, which discards the
                    // only reference to the stage.
                    boolean isStopWhenFail = MmiManager.getCurrentStage(MmiManager.this).isStopWhenFail();
                    setCurrentStage(MmiManager.this, null);
                    MmiManager.this.connection.release("AirohaMMI1568");

                    // With neither stop flag set, listeners get onResponseTimeout; with either one
                    // set, they get onStopped with the stage's simple name.
                    if (!isStopWhenFail && !isStopOnFail(MmiManager.this)) {
                        MmiManager.this.logger.d("AirohaMmiMgr1568", "gLorvevelMmiListenerMgr.onResponseTimeout()");
                        MmiManager.this.listenerManager.notifyResponseTimeout();
                        return;
                    }
                    MmiManager.this.logger.d("AirohaMmiMgr1568", "doRetry() return false, stop");
                    MmiManager.this.logger.d("AirohaMmiMgr1568", "gLorvevelMmiListenerMgr.onStopped()");
                    MmiManager.this.listenerManager.notifyStopped(simpleName);
                    return;
                }
            } catch (Exception exception) {
                MmiManager.this.logger.e(exception);
                return;
            } finally {
                // The lock is not held if both tryLock calls failed; unlocking only when held
                // avoids an IllegalMonitorStateException.
                if (MmiManager.this.stageLock.isHeldByCurrentThread()) MmiManager.this.stageLock.unlock();
            }
        }
    }



    /**
     * Task of the armed response timer. RspTimeoutTask compares itself with this field to know it
     * still owns the stage.
     */
    public TimerTask rspTimerTask;
    public Connection connection;
    /**
     * Set by handlePartnerResponse to the first type 5 entry of a partner reply, or to null when
     * the reply has none.
     */
    public PacketHeader partner;
    /**
     * Called for each host packet. It returns true when the frame was consumed: a notification, a
     * handled stage response, a retry, an error, or a 5 s lock wait that failed. It returns false
     * when no current stage was waiting for the frame or the frame did not match.
     */
    public HostPacketListener hostPacketListener = new HostPacketListener() {
        @Override
        public boolean onHostPacketReceived(byte[] packet) {
            try {
                if (stageLock.tryLock() || stageLock.tryLock(5000L, TimeUnit.MILLISECONDS)) {
                    // The command id is built from bytes 4 and 5, with byte 5 passed first, and
                    // the group id is byte 1; every match below uses both.
                    int cmdId = ByteUtils.bytesToInt(packet[5], packet[4]);
                    byte groupId = packet[1];
                    // Share-mode and app-common notifications end processing here. A partner reply
                    // is recorded, but its result is ignored, so the frame still goes on to stage
                    // matching.
                    if (!dispatchShareMode(MmiManager.this, cmdId, packet, groupId) && !dispatchAppCommon(MmiManager.this, cmdId, packet, groupId)) {
                        dispatchPartnerResponse(MmiManager.this, cmdId, packet, groupId);
                        if (getCurrentStage(MmiManager.this) != null) {
                            if (!getCurrentStage(MmiManager.this).isWaitingResp()) {
                                logger.d("AirohaMmiMgr1568", "mIsWaitingResp == false");
                            } else {
                                logger.d("AirohaMmiMgr1568", "packet: " + ByteUtils.bytesToHexString(packet));
                                boolean isExpectedResp = getCurrentStage(MmiManager.this).isExpectedResp(cmdId, groupId, packet);
                                if (!isExpectedResp) {
                                    logger.d("AirohaMmiMgr1568", "not the expected race ID or Type");
                                } else {
                                    // Stopped before handling, so a response that arrives in time
                                    // cannot also trigger RspTimeoutTask.
                                    stopRspTimer3();
                                    getCurrentStage(MmiManager.this).handleResp(cmdId, packet, groupId);
                                    if (getCurrentStage(MmiManager.this).isRespStatusSuccess()) {
                                        listenerManager.notifyRespSuccess(getCurrentStage(MmiManager.this).getSimpleName());
                                    } else {
                                        // A failed stage that can retry stays current, and the
                                        // queue does not advance.
                                        if (getCurrentStage(MmiManager.this).doRetry()) {
                                            return true;
                                        }
                                        // With neither stop flag set, a failed stage falls through
                                        // and the queue advances, without a success notification.
                                        if (isStopOnFail(MmiManager.this) || getCurrentStage(MmiManager.this).isStopWhenFail()) {
                                            logger.d("AirohaMmiMgr1568", "stop when fail");
                                            setTimeout(MmiManager.defaultTimeout);
                                            String simpleName = getCurrentStage(MmiManager.this).getSimpleName();
                                            clearStageQueue();
                                            getCurrentStage(MmiManager.this).stop();
                                            setCurrentStage(MmiManager.this, null);
                                            connection.release("AirohaMMI1568");
                                            logger.d("AirohaMmiMgr1568", "gLorvevelMmiListenerMgr.onStopped()");
                                            listenerManager.notifyStopped(simpleName);
                                            return true;
                                        }
                                    }
                                    // The queue advances only after an expected response, so
                                    // queued stages run strictly one at a time.
                                    setCurrentStage(MmiManager.this, stageQueue.poll());
                                    if (getCurrentStage(MmiManager.this) != null) {
                                        logger.d("AirohaMmiMgr1568", "mCurrentStage = " + getCurrentStage(MmiManager.this).getSimpleName());
                                        getCurrentStage(MmiManager.this).start();
                                        return true;
                                    } else {
                                        logger.d("AirohaMmiMgr1568", "mCurrentStage == null");
                                        // An empty queue ends the run and releases the connection.
                                        connection.release("AirohaMMI1568");
                                        return true;
                                    }
                                }
                            }
                        }
                    } else {
                        return true;
                    }
                } else {
                    return true;
                }
            } catch (Exception e) {
                logger.e(e);
                return true;
            } finally {
                if (stageLock.isHeldByCurrentThread()) stageLock.unlock();
            }
            // Reached when there is no current stage, the stage is not waiting, or the frame is
            // not its expected response.
            return false;
        }

        @Override
        public void onHostScheduleTimeout(HostScheduler.ScheduleEntry schedule) {

        }
    };

    /**
     * Registers the state and packet listeners under the same tag that destroy later uses to
     * remove them.
     */
    public MmiManager(String tag, Connection connection, Transport settings) {
        this.tag = tag;
        this.connection = connection;
        connection.addHostStateListener("AirohaMmiMgr1568", hostStateListener);
        this.connection.addHostPacketListener("AirohaMmiMgr1568", hostPacketListener);
        this.settings = settings;
    }

    /**
     * These static helpers only forward to instance members; the inner listener and the timer task
     * reach this manager's state through them.
     */
    public static boolean dispatchShareMode(MmiManager mgr, int cmdId, byte[] packet, int groupId) {
        return mgr.handleShareModeNotify(cmdId, packet, groupId);
    }

    public static boolean dispatchAppCommon(MmiManager mgr, int cmdId, byte[] packet, int groupId) {
        return mgr.handleAppCommonNotify(cmdId, packet, groupId);
    }

    public static boolean dispatchPartnerResponse(MmiManager mgr, int cmdId, byte[] packet, int groupId) {
        return mgr.handlePartnerResponse(cmdId, packet, groupId);
    }

    public static Stage getCurrentStage(MmiManager mgr) {
        return mgr.currentStage;
    }

    public static Stage setCurrentStage(MmiManager mgr, Stage stage) {
        return mgr.currentStage = stage;
    }

    public static boolean isStopOnFail(MmiManager mgr) {
        return mgr.stopOnFail;
    }

    public static Timer setRspTimer(MmiManager mgr, Timer timer) {
        return mgr.rspTimer = timer;
    }

    public final Connection getConnection() {
        return this.connection;
    }

    /**
     * Each enqueue method appends one new stage bound to this manager, then calls
     * startPollStageQueue. A stage queued behind a running one is started later by the packet
     * listener.
     */
    public final void enqueueSyncStage() {
        this.stageQueue.offer(new SyncStage(this));
        startPollStageQueue();
    }

    public final void enqueueStatusStage() {
        this.stageQueue.offer(new ReadAncNv1568(this));
        startPollStageQueue();
    }

    public final void enqueueQueryStage() {
        this.stageQueue.offer(new QueryStage(this));
        startPollStageQueue();
    }

    public final void enqueueResetStage() {
        this.stageQueue.offer(new ResetStage(this));
        startPollStageQueue();
    }

    public void enqueueConnectStage() {
        this.stageQueue.offer(new ConnectStage(this));
        startPollStageQueue();
    }

    public void enqueueHandshakeStage() {
        this.stageQueue.offer(new HandshakeStage(this));
        startPollStageQueue();
    }

    public final void enqueueAuthStage() {
        this.stageQueue.offer(new AuthStage(this));
        startPollStageQueue();
    }

    public final void enqueueConfigStage() {
        this.stageQueue.offer(new ConfigStage(this));
        startPollStageQueue();
    }

    public final void enqueueReadStage() {
        this.stageQueue.offer(new ReadStage(this));
        startPollStageQueue();
    }

    public final void enqueueWriteStage() {
        this.stageQueue.offer(new GetTouchEnableStatus(this));
        startPollStageQueue();
    }

    public void enqueueMicVolumeStage(int volume) {
        this.stageQueue.offer(new SetGameMicVolume(this, volume));
        startPollStageQueue();
    }

    public final void enqueueBoolStage(boolean enabled) {
        this.stageQueue.offer(new SetSidetoneState(this, enabled));
        startPollStageQueue();
    }

    public final void enqueueShortStage(short level) {
        this.stageQueue.offer(new SetSidetoneLevel(this, level));
        startPollStageQueue();
    }

    public void enqueueIntStage(int ratio) {
        this.stageQueue.offer(new SetGameChatMixRatio(this, ratio));
        startPollStageQueue();
    }

    public final void enqueueFlagStage(boolean enabled) {
        this.stageQueue.offer(new SetTouchEnableStatus(this, enabled));
        startPollStageQueue();
    }

    public final void enqueuePassthroughStage(boolean enabled) {
        this.stageQueue.offer(new SetAdvancedPassthroughStatus(this, enabled));
        startPollStageQueue();
    }

    public final void enqueueTimedStage(boolean isStart, int time) {
        this.stageQueue.offer(new SetAutoPowerOffStatus(this, isStart, time));
        startPollStageQueue();
    }

    public final void enqueueByteStage(byte mode) {
        this.stageQueue.offer(new SetShareMode(this, mode));
        startPollStageQueue();
    }

    /**
     * Starts the head of the queue only when no stage is current; otherwise it just logs the
     * running stage. It is synchronized and also takes stageLock for up to 5000 ms, so it cannot
     * change currentStage while the packet listener or the timeout task is changing it. If that
     * wait fails, the stage stays queued until a later call or response moves the queue.
     */
    public final synchronized void startPollStageQueue() {
        logger.d("AirohaMmiMgr1568", "startPollStageQueue");
        try {
            try {
                if (this.stageLock.tryLock() || this.stageLock.tryLock(5000, TimeUnit.MILLISECONDS)) {
                    if (this.currentStage == null) {
                        Stage currentStage = this.stageQueue.poll();
                        this.currentStage = currentStage;
                        currentStage.start();

                    } else {
                        this.logger.d("AirohaMmiMgr1568", "mCurrentStage is " + currentStage.getSimpleName());
                    }
                }
            } catch (Exception exception) {
                this.logger.e(exception);
            }
        } finally {
            if (this.stageLock.isHeldByCurrentThread()) this.stageLock.unlock();
        }
    }

    ///开始rsptimer计时
    public final void startRspTimer5() {
        logger.d("AirohaMmiMgr1568", "startRspTimer()");
        try {
            // Takes timerLock for up to 3000 ms and cancels any earlier timer first, so at most
            // one response timer is armed. A new Timer, with its own thread, is made each time
            // because a cancelled Timer cannot schedule again.
            if (this.timerLock.tryLock() || this.timerLock.tryLock(3000, TimeUnit.MILLISECONDS)) {
                stopRspTimer3();
                this.rspTimer = new Timer();
                this.rspTimerTask = new RspTimeoutTask();
                // One-shot delay of timeout ms: with the default 2000, RspTimeoutTask runs 2 s
                // later unless stopRspTimer3 cancels it first.
                this.rspTimer.schedule(this.rspTimerTask, (long) this.timeout);
                logger.d("AirohaMmiMgr1568", "Rsp Timer started with timeout(ms): " + this.timeout);
            }
        } catch (Exception exception) {
            this.logger.e(exception);
        } finally {
            if (this.timerLock.isHeldByCurrentThread()) this.timerLock.unlock();
        }
    }

    ///关闭rsptimer计时
    public final void stopRspTimer3() {
        logger.d("AirohaMmiMgr1568", "stopRspTimer()");
        try {
            // Cancels both the Timer and its task and clears both fields; with nothing armed it
            // does nothing. If timerLock cannot be taken within 3000 ms, the timer stays armed.
            if (this.timerLock.tryLock() || this.timerLock.tryLock(3000, TimeUnit.MILLISECONDS)) {
                Timer timer = this.rspTimer;
                if (timer != null) {
                    timer.cancel();
                    this.rspTimer = null;
                }
                TimerTask timerTask = this.rspTimerTask;
                if (timerTask != null) {
                    timerTask.cancel();
                    this.rspTimerTask = null;
                }
            }
        } catch (Exception exception) {
            this.logger.e(exception);
        } finally {
            if (this.timerLock.isHeldByCurrentThread()) this.timerLock.unlock();
        }
    }

    public final void enqueueUnlockStage(boolean enabled) {
        this.stageQueue.offer(new SetInearEnableStatus(this, enabled));
        startPollStageQueue();
    }

    public final void addListener(String tag, MmiListener listener) {
        this.listenerManager.addListener(tag, listener);
    }

    /**
     * Stops the timer, releases the connection, unregisters both host listeners and drops every
     * app listener. Exceptions are logged rather than thrown.
     */
    public final void destroy() {
        logger.d("AirohaMmiMgr1568", "destroy()");
        try {
            stopRspTimer3();
            Connection connection = this.connection;
            if (connection != null) {
                connection.release("AirohaMMI1568");
                this.connection.removeHostStateListener("AirohaMmiMgr1568");
                this.connection.removeHostPacketListener("AirohaMmiMgr1568");
            }
            this.listenerManager.clearListeners();
        } catch (Exception exception) {
            this.logger.e(exception);
        }
    }

    /**
     * Response timeout in ms that RspTimeoutTask and the stop-on-fail path put back into timeout.
     * It is static, so a change applies to every manager.
     */
    public static int defaultTimeout = 2000;
    public LorvevelLogger logger = LorvevelLogger.getInstance();
    /**
     * A ConcurrentLinkedQueue, because the enqueue methods offer to it without holding stageLock.
     */
    public Queue<Stage> stageQueue = new ConcurrentLinkedQueue<>();
    /**
     * Delay in ms that the next startRspTimer5 uses.
     */
    public int timeout = defaultTimeout;
    public Transport settings;
    public String tag;
    /**
     * The stage whose response is awaited, or null when idle. This class changes it only while
     * holding stageLock.
     */
    public Stage currentStage;
    public final int lockTimeoutMs = 5000;
    public final int rspLockTimeoutMs = 3000;
    public ReentrantLock stageLock = new ReentrantLock();
    /**
     * Guards rspTimer and rspTimerTask. The packet listener takes it inside stageLock by way of
     * stopRspTimer3.
     */
    public ReentrantLock timerLock = new ReentrantLock();
    public Timer rspTimer;
    public MmiListenerManager listenerManager = new MmiListenerManager();
    /**
     * When true, a stage that fails or times out with no retries left clears the queue and ends
     * with onStopped, even if the stage itself does not ask to stop.
     */
    public boolean stopOnFail = false;
    public HostStateListener hostStateListener = new HostStateListener() {
        @Override
        public void onHostInitialized() {
            MmiManager.this.connection.setEventKind(AncEventType.AncEventKind.H4);

            try {
                // Drops any queued and current stage, so a reinitialized host starts from an empty
                // queue. The response timer is not touched here.
                if (stageLock.tryLock() || stageLock.tryLock(5000, TimeUnit.MILLISECONDS)) {
                    stageQueue.clear();
                    setCurrentStage(MmiManager.this, null);
                }
            } catch (Exception e) {
                logger.e(e);
            } finally {
                if (stageLock.isHeldByCurrentThread()) stageLock.unlock();
            }
        }

        @Override
        public void onHostError(int host) {

        }

        @Override
        public void onHostWaitingConnectable() {

        }

        @Override
        public void onHostConnected() {
        }

        @Override
        public void onHostDisconnected() {
            logger.d("AirohaMmiMgr1568", "onHostDisconnected reopen flag: " + MmiManager.this.connection.shouldReopen());
            // Stops the timer so no RspTimeoutTask fires for a link that has gone. The queue and
            // the current stage are left as they are.
            MmiManager.this.stopRspTimer3();
            if (MmiManager.this.connection.shouldReopen()) {
                MmiManager.this.connection.reopen();
            }
        }

    };

    /**
     * Consumes only frames of at least 9 bytes with group byte 92 and command 11394. The module id
     * is byte7*256+byte6, using signed byte values. Module 6 carries a sidetone level in bytes 9
     * and 10. Any other module reports byte 8 as its status and is forwarded with 200 added to the
     * id; for example, module 3 with status 1 becomes notifyModuleStatus(203, 1).
     */
    public final boolean handleAppCommonNotify(int cmdId, byte[] packet, int groupId) {
        if (packet.length < 9) {
            return false;
        }
        if (packet[1] != 92) {
            return false;
        }
        if (cmdId != 11394) {
            return false;
        }
        logger.d("AirohaMmiMgr1568", "Get app common notify for status update from device.");
        logger.d("AirohaMmiMgr1568", "notify packet = " + ByteUtils.bytesToHexString(packet));
        int moduleId = packet[7] * 256 + packet[6];
        if (moduleId == 6) {
            this.listenerManager.notifySidetoneLevel(ByteUtils.bytesToShort(packet[10], packet[9]));
            return true;
        }
        logger.d("AirohaMmiMgr1568", "notifyUpdateDeviceStatus: module id = " + moduleId + ", status code = " + packet[8]);
        this.listenerManager.notifyModuleStatus(moduleId + 200, packet[8]);
        return true;
    }

    /**
     * Consumes group 91 or 93 with command 3328 and returns true for those frames even when no
     * partner is found.
     */
    public final boolean handlePartnerResponse(int cmdId, byte[] packet, int groupId) {
        if (groupId != 91 && groupId != 93 || cmdId != 3328) {
            return false;
        }
        // the payload is a list of (type, value) byte pairs; type 5 is the partner
        List<PacketHeader> list = new ArrayList<>();
        // Pairs start at byte 6 and stop before a lone trailing byte. An 11-byte frame gives pairs
        // at 6 and 8, and byte 10 is ignored.
        for (int i = 6; i < packet.length - 1; i += 2) {
            PacketHeader header = new PacketHeader();
            header.major = packet[i];
            header.minor = packet[i + 1];
            list.add(header);
        }
        PacketHeader found = null;
        // Only the first type 5 entry is kept. When none exists, null is stored, which clears any
        // earlier partner.
        for (PacketHeader header : list) {
            if (header.major == 5) {
                found = header;
                break;
            }
        }
        logger.d("AirohaMmiMgr1568", found == null ? "partner not existing" : "partner found");
        setPartner(found);
        return true;
    }

    /**
     * Needs group 90, command 2305, at least 9 bytes, and bytes 6–7 reading 12. Only byte 8 == 0
     * with a byte 9 present is forwarded, byte 9 as the state; other frames are still consumed.
     */
    public final boolean handleShareModeNotify(int cmdId, byte[] packet, int groupId) {
        if (groupId != 90) {
            return false;
        }
        if (cmdId != 2305) {
            return false;
        }
        if (packet.length < 9) {
            return false;
        }
        if (ByteUtils.bytesToShort(packet[7], packet[6]) != 12) {
            return false;
        }
        logger.d("AirohaMmiMgr1568", "isDeviceShareModeNotify");
        byte status = packet[8];
        if (status == 0 && packet.length > 9) {
            byte state = packet[9];
            this.listenerManager.notifyShareModeState(state);
        }
        // Returning true makes the packet listener skip stage matching for this frame.
        return true;
    }

    /**
     * Drops waiting stages but not currentStage. It shares this object's monitor with
     * startPollStageQueue.
     */
    public final synchronized void clearStageQueue() {
        Queue<Stage> curr = this.stageQueue;
        if (curr != null) {
            curr.clear();
        }

    }

    /**
     * Read by both the packet listener and RspTimeoutTask; it applies from the next failure on.
     */
    public final void setStopOnFail(boolean stopOnFail) {
        this.stopOnFail = stopOnFail;
    }

    /**
     * Lasts only until a response timeout or a stop-on-fail puts defaultTimeout back.
     */
    public final void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public final void setPartner(PacketHeader packetHeader) {
        this.partner = packetHeader;
    }

    // The device controls' names for the stages above.
    public final void setAdvancedPassthroughEnabled(boolean enabled) { enqueuePassthroughStage(enabled); }
    public final void enqueueLockStage(boolean enabled) { enqueuePassthroughStage(enabled); }
    public final void setGameMicVolume(int volume) { enqueueMicVolumeStage(volume); }
    public final void enqueueDelayStage(int volume) { enqueueMicVolumeStage(volume); }
    public final void setGameChatMixRatio(int ratio) { enqueueIntStage(ratio); }
    public final void queryGameMicVolume() { enqueueHandshakeStage(); }
    public final void enqueueMicVolumeStage() { enqueueHandshakeStage(); }
    public final void getAdvancedPassthroughStatus() { enqueueSyncStage(); }
    public final void enqueueUnlockStageUnused() { enqueueReadStage(); }
    public final void enqueueChatMixStage() { enqueueConnectStage(); }

}
