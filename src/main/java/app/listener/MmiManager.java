/*
 * Runs request stages against a host connection one at a time, and sends each incoming packet
 * either to handlers for unsolicited notifications or to the stage waiting for a reply. The public
 * enqueue methods offer stage objects to stageQueue, and most then call pollStageQueue, which
 * starts the head stage only when no stage is current. The packet listener, the response timeout
 * task, pollStageQueue and host initialisation all take stageLock before they change currentStage
 * or the queue. A matched reply or a timeout then retries, stops and clears the run, or moves on
 * to the next queued stage. When the queue drains or a run stops, the named host owner is
 * released, and results go out through listenerMgr, or through customListener for stages that
 * report themselves finished.
 */
package app.listener;

import event.AncEventType;
import host.Connection;
import host.HostPacketListener;
import host.HostScheduler;
import host.HostStateListener;
import link.Transport;
import app.mmi.AncOffCommand;
import app.mmi.AncOnCommand;
import app.mmi.AncPassThruGainCommand;
import app.mmi.CheckAgentChannelCommand;
import app.mmi.CheckPartnerStage;
import app.mmi.CommonCommand;
import app.cmd.mmi.AncOffRequest;
import app.cmd.mmi.AncOnRequest;
import app.cmd.mmi.CommonStageRequest;
import app.cmd.mmi.GetAncStatusRequest;
import app.cmd.mmi.GetAudioChannelRequest;
import app.cmd.mmi.GetAvailableDestination;
import app.cmd.mmi.GetBatteryRelay;
import app.cmd.mmi.GetDefaultDeviceName;
import app.cmd.mmi.GetDefaultDeviceNameRelay;
import app.cmd.mmi.GetFwInfo;
import app.cmd.mmi.GetFwInfoRelay;
import app.cmd.mmi.GetFwVersion;
import app.cmd.mmi.GetUserDeviceName;
import app.cmd.mmi.GetUserDeviceNameRelay;
import app.cmd.mmi.KeyActionFromRam;
import app.cmd.mmi.KeyActionFromRamRelay;
import app.cmd.mmi.LinkHistoryGet;
import app.cmd.mmi.PairingModeStateGet;
import app.cmd.mmi.RaceFindMeRequest;
import app.cmd.mmi.ReadVersionRequest;
import app.cmd.mmi.ReloadNvRelayRequest;
import app.cmd.mmi.ReloadNvRequest;
import app.cmd.mmi.SetAncPassThruGainRequest;
import app.cmd.mmi.SetDeviceLinkRequest;
import app.cmd.mmi.SetDeviceNameRelayRequest;
import app.cmd.mmi.SetDeviceNameRequest;
import app.cmd.mmi.SetGameModeRequest;
import app.cmd.mmi.SetKeyActionToRam;
import app.cmd.mmi.SetKeyActionToRamRelay;
import app.cmd.mmi.SetPairingMode;
import app.cmd.mmi.SetShareMode;
import app.cmd.mmi.SetVaIndex;
import app.cmd.mmi.SetVaIndexRelay;
import app.cmd.mmi.ShareModeGet;
import app.mmi.DeviceNameCommand;
import app.mmi.FindMeCommand;
import app.mmi.GameModeCommand;
import app.mmi.GetAgentStatusStage;
import app.mmi.GetAncStatusStage;
import app.mmi.GetBdAddressStage;
import app.mmi.GetDefaultDeviceNameRelayStage;
import app.mmi.GetDefaultDeviceNameStage;
import app.mmi.GetDeviceInfoRelayStage;
import app.mmi.GetDeviceInfoStage;
import app.mmi.GetFwVersionStage;
import app.mmi.GetGameModeStage;
import app.mmi.GetIrOnOffStage;
import app.mmi.GetKeyMapRelayStage;
import app.mmi.GetKeyMapStage;
import app.mmi.GetPassThruGainStage;
import app.mmi.GetUserDeviceNameRelayStage;
import app.mmi.GetUserDeviceNameStage;
import app.mmi.GetVaIndexRelayStage;
import app.mmi.GetVaIndexStage;
import app.mmi.KeyMapCommand;
import app.mmi.KeyMapRelayCommand;
import app.mmi.MmiStep;
import app.mmi.PeerKeyMapCommand;
import app.mmi.ReclaimNvKeyRelayStage;
import app.mmi.ReclaimNvKeyStage;
import app.mmi.RelayDeviceNameCommand;
import app.mmi.ReloadNvRelayStage;
import app.mmi.ReloadNvStage;
import app.mmi.SetEnableStage;
import app.mmi.SetIrOnOffStage;
import app.mmi.SetPeerKeyMapRelayStage;
import app.mmi.SetVaIndexRelayStage;
import app.mmi.SetVaIndexStage;
import app.mmi.WriteFullKeyStage;
import app.mmi.WriteFullKeyStage2;
import protocol.packet.PacketHeader;
import app.role.Role;
import util.ByteUtils;

import com.lorvevel.liblogger.LorvevelLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class MmiManager {

    public LorvevelLogger logger = LorvevelLogger.getInstance();

    /**
     * Guards changes to currentStage and the queue. Each holder first tries an immediate tryLock
     * and then waits up to lockTimeoutMs; a holder that still fails skips its work.
     */
    public ReentrantLock stageLock = new ReentrantLock();
    /**
     * A concurrent queue, so callers can offer stages without holding a lock. It is FIFO, so
     * stages run in the order the enqueue methods offer them.
     */
    public Queue<MmiStep> stageQueue = new ConcurrentLinkedQueue<>();
    /**
     * Holds the stage whose reply is awaited. Null means idle, which lets pollStageQueue start the
     * next stage and sends type-93 packets to handleUnknownNotify.
     */
    public MmiStep currentStage;
    /**
     * Each request gets a new Timer and task. RspTimeoutTask compares itself with rspTimerTask so
     * that a task that was replaced does nothing.
     */
    public Timer rspTimer;
    public TimerTask rspTimerTask;

    public static int defaultTimeoutMs = 2000;
    /**
     * Read only when startRspTimer schedules, so a change affects the next timer and not one
     * already running. It is reset to defaultTimeoutMs after a stop-on-fail and at every timeout.
     */
    public int rspTimeoutMs = defaultTimeoutMs;
    public final int lockTimeoutMs = 5000;
    /**
     * Kept apart from stageLock, so the timer can be started and stopped while the packet listener
     * holds stageLock.
     */
    public ReentrantLock rspLock = new ReentrantLock();
    public final int rspLockTimeoutMs = 3000;

    /**
     * When true, every failed reply and every timeout that is not retried stops the whole run.
     * Stages that report isStopWhenFail stop it as well.
     */
    public boolean stopOnFail = false;
    public Connection hostManager;
    /**
     * Set from partner notifications; null means no partner is present.
     */
    public PacketHeader peer;
    /**
     * Null by default. When set, it is used instead of listenerMgr, but only for stages whose
     * isFinished() is true.
     */
    public StatusListener customListener = null;
    public Transport config;
    public String name;
    public MmiListenerManager listenerMgr = new MmiListenerManager();

    public HostPacketListener hostPacketListener = new HostPacketListener() {
        @Override
        public boolean onHostPacketReceived(byte[] data) {
            try {
                // If the lock is not obtained the packet is dropped with true. The finally block
                // unlocks only when this thread holds the lock, which also covers the case where
                // it was never obtained.
                if (!stageLock.tryLock() && !stageLock.tryLock(lockTimeoutMs, TimeUnit.MILLISECONDS)) {
                    return true;
                }
                // The id comes from bytes 4 and 5 and the type from byte 1, with no length check
                // first. A packet shorter than six bytes throws, and the catch below logs it.
                int raceId = ByteUtils.bytesToU16(data[5], data[4]);
                byte type = data[1];
                // These four checks run in this order, and the first match ends handling. A packet
                // that matches one of them never reaches the current stage.
                if (handleAudioPathNotify(raceId, data, type) || handleStatusUpdate(raceId, data, type)
                        || isDeviceShareModeNotify(raceId, data, type) || isDeviceDataNotify(raceId, data, type)) {
                    return true;
                }

                // Only a type-90, id-2304 packet with module 20 gets here. It returns false after
                // listeners are notified.
                if (handleRhoDone(raceId, data, type)) {
                    logger.d("LorvevelMmiMgr", "RHO Done");
                    return false;
                }

                // The result is ignored. A partner list updates the peer and handling goes on, so
                // the same packet can still complete the current stage.
                handlePartnerNotify(raceId, data, type);

                // With no active stage, only a type-93 packet is handled: it goes out as an
                // unknown notification with module -1.
                if (getCurrentStage() == null) {
                    if (handleUnknownNotify(raceId, data, type)) {
                        return true;
                    }
                    return false;
                }

                if (!getCurrentStage().isWaitingResp()) {
                    logger.d("LorvevelMmiMgr", "mIsWaitingResp == false");
                } else {
                    logger.d("LorvevelMmiMgr", "packet: " + ByteUtils.bytesToHexString(data));
                    // A mismatch is only logged. The stage stays current and its timer keeps
                    // running.
                    if (getCurrentStage().isExpectedResp(raceId, type, data)) {
                        // The timer is stopped before handleResp, so a timeout cannot fire for a
                        // reply that is already being handled.
                        stopRspTimer();
                        getCurrentStage().handleResp(raceId, data, type);
                        // If the stage marked itself timed out while handling the reply, the queue
                        // does not move on here.
                        if (getCurrentStage().isTimedOut()) {
                            return true;
                        }

                        if (getCurrentStage().isRespStatusSuccess()) {
                            listenerMgr.notifyRespSuccess(getCurrentStage().getSimpleName());
                        } else {
                            // When doRetry returns true, the stage stays current and the queue is
                            // kept.
                            if (getCurrentStage().doRetry()) {
                                return true;
                            }

                            if (isStopOnFail() || getCurrentStage().isStopWhenFail()) {
                                logger.d("LorvevelMmiMgr", "stop when fail");
                                setRspTimeoutMs(defaultTimeoutMs);
                                // The name and isFinished are read before currentStage is cleared,
                                // because getCurrentStage() returns null afterwards. The queue is
                                // emptied, the owner is released and exactly one stopped callback
                                // is sent.
                                String temp = getCurrentStage().getSimpleName();
                                clearStageQueue();
                                boolean hasFinishedMsg = getCurrentStage().isFinished();
                                setCurrentStage(null);
                                hostManager.releaseOwner("LorvevelMMI");
                                if (hasFinishedMsg && customListener != null) {
                                    logger.d("LorvevelMmiMgr", "mLorvevelCustomizedApiListener.onStopped()");
                                    customListener.onStopped(temp);
                                } else {
                                    logger.d("LorvevelMmiMgr", "gLorvevelMmiListenerMgr.onStopped()");
                                    listenerMgr.notifyStopped(temp);
                                }
                                return true;
                            }
                        }

                        // A failed stage without stop-on-fail also reaches here, so a failure only
                        // moves on. Example: with A current and B queued, A fails, stopOnFail is
                        // false, and B starts.
                        setCurrentStage(stageQueue.poll());
                        if (getCurrentStage() != null) {
                            logger.d("LorvevelMmiMgr", "mCurrentStage = " + getCurrentStage().getSimpleName());
                            getCurrentStage().start();
                            return true;
                        }

                        logger.d("LorvevelMmiMgr", "mCurrentStage == null");
                        // Queue drained: the "LorvevelMMI" owner is released. The timeout task and
                        // destroy release the same owner name.
                        hostManager.releaseOwner("LorvevelMMI");
                        return true;
                    } else {
                        logger.d("LorvevelMmiMgr", "not the expected race ID or Type");
                    }
                }
            } catch (Exception e) {
                logger.e(e);
                return true;
            } finally {
                if (stageLock.isHeldByCurrentThread()) {
                    stageLock.unlock();
                }
            }

            // Reached when no stage is waiting or the packet did not match the current stage.
            return false;
        }

        @Override
        public void onHostScheduleTimeout(HostScheduler.ScheduleEntry entry) {
        }
    };

    public HostStateListener hostConnectionListener = new HostStateListener() {
        @Override
        public void onHostInitialized() {
            // The event is dispatched first. Then any running or queued stage is dropped under
            // stageLock, so a reinitialised host starts idle.
            hostManager.dispatchEvent(AncEventType.AncEventKind.H4);
            try {
                if (stageLock.tryLock() || stageLock.tryLock(lockTimeoutMs, TimeUnit.MILLISECONDS)) {
                    stageQueue.clear();
                    setCurrentStage(null);
                }
            } catch (Exception e) {
                logger.e(e);
            } finally {
                if (stageLock.isHeldByCurrentThread()) {
                    stageLock.unlock();
                }
            }
        }

        @Override
        public void onHostConnected() {
            logger.d("LorvevelMmiMgr", "onHostConnected");
            // The transport type is set before startHost is called.
            hostManager.setTransportType(AncEventType.AncEventKind.H4);
            hostManager.startHost();
        }

        @Override
        public void onHostDisconnected() {
            logger.d("LorvevelMmiMgr", "onHostDisconnected reopen flag: " + hostManager.isReopenEnabled());
            // Stopping the timer keeps a timeout from firing for a request sent on the lost link.
            // currentStage and the queue are left as they are.
            stopRspTimer();
            if (hostManager.isReopenEnabled()) {
                hostManager.reopen();
            }
        }

        @Override
        public void onHostWaitingConnectable() {
        }

        @Override
        public void onHostError(int errId) {
        }
    };

    /**
     * Both listeners are registered under "LorvevelMmiMgr"; destroy removes them by the same key.
     */
    public MmiManager(String name, Connection manager, Transport config) {
        this.name = name;
        this.hostManager = manager;
        manager.addStateListener("LorvevelMmiMgr", hostConnectionListener);
        manager.addPacketListener("LorvevelMmiMgr", hostPacketListener);
        this.config = config;
    }

    /**
     * Reverses the constructor. It stops the timer, releases the owner, removes both listeners by
     * key and then drops callback registrations. An exception is logged, and the steps after it
     * are skipped.
     */
    public void destroy() {
        logger.d("LorvevelMmiMgr", "destroy()");
        try {
            stopRspTimer();
            if (hostManager != null) {
                hostManager.releaseOwner("LorvevelMMI");
                hostManager.removeStateListener("LorvevelMmiMgr");
                hostManager.removePacketListener("LorvevelMmiMgr");
            }
            listenerMgr.clearListeners();
        } catch (Exception e) {
            logger.e(e);
        }
    }

    /**
     * Registers a callback under name with listenerMgr, which every notify call in this class goes
     * through.
     */
    public void forwardListenerResult(String name, MmiListener callback) {
        listenerMgr.addListener(name, callback);
    }

    public void setStopOnFail(boolean stopOnFail) {
        this.stopOnFail = stopOnFail;
    }

    private MmiStep getCurrentStage() {
        return currentStage;
    }

    private void setCurrentStage(MmiStep stage) {
        currentStage = stage;
    }

    public Connection getHostManager() {
        return hostManager;
    }

    private boolean isStopOnFail() {
        return stopOnFail;
    }

    public void setRspTimeoutMs(int respTimeoutMs) {
        this.rspTimeoutMs = respTimeoutMs;
    }

    public PacketHeader getPeer() {
        return peer;
    }

    /**
     * Device status 104 is sent only when the peer changes between none and present: 1 when one
     * appears, 0 when it goes. Partner existence is sent on every call. Example: null to X sends
     * (104,1) and then true; X to Y sends only true.
     */
    public void setPeer(PacketHeader newPeer) {
        PacketHeader peerLocal = peer;
        if (peerLocal == null && newPeer != null) {
            listenerMgr.notifyDeviceStatus(104, 1);
        } else if (peerLocal != null && newPeer == null) {
            listenerMgr.notifyDeviceStatus(104, 0);
        }
        peer = newPeer;
        if (newPeer != null) {
            listenerMgr.notifyPartnerExistence(true);
        } else {
            listenerMgr.notifyPartnerExistence(false);
        }
    }

    private Timer setRspTimer(Timer timer) {
        this.rspTimer = timer;
        return timer;
    }

    /**
     * Cancels any earlier timer before creating a new one, so at most one response timer is
     * outstanding. If rspLock cannot be taken within rspLockTimeoutMs, no timer starts.
     */
    public void startRspTimer() {
        logger.d("LorvevelMmiMgr", "startRspTimer()");

        try {
            if (rspLock.tryLock() || rspLock.tryLock(rspLockTimeoutMs, TimeUnit.MILLISECONDS)) {
                stopRspTimer();
                rspTimer = new Timer();
                rspTimerTask = new RspTimeoutTask();
                rspTimer.schedule(rspTimerTask, rspTimeoutMs);
                logger.d("LorvevelMmiMgr", "Rsp Timer started with timeout(ms): " + rspTimeoutMs);
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (rspLock.isHeldByCurrentThread()) {
                rspLock.unlock();
            }
        }
    }

    /**
     * Cancels both the Timer and its task and then nulls them. A task already waiting for
     * stageLock then sees rspTimerTask != this and returns.
     */
    public void stopRspTimer() {
        logger.d("LorvevelMmiMgr", "stopRspTimer()");

        try {
            if (rspLock.tryLock() || rspLock.tryLock(rspLockTimeoutMs, TimeUnit.MILLISECONDS)) {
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
            if (rspLock.isHeldByCurrentThread()) {
                rspLock.unlock();
            }
        }
    }

    /**
     * Starts the head stage only when idle. When a stage is current, new entries wait until the
     * packet listener or the timeout task moves the queue on. The synchronized modifier and
     * stageLock both serialise callers, and start() runs with both held.
     */
    public synchronized void pollStageQueue() {
        logger.d("LorvevelMmiMgr", "startPollStageQueue");
        try {
            if (stageLock.tryLock() || stageLock.tryLock(lockTimeoutMs, TimeUnit.MILLISECONDS)) {
                if (currentStage == null) {
                    currentStage = stageQueue.poll();
                    currentStage.start();
                } else {
                    logger.d("LorvevelMmiMgr", "mCurrentStage is " + currentStage.getSimpleName());
                }
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (stageLock.isHeldByCurrentThread()) {
                stageLock.unlock();
            }
        }
    }

    /**
     * Drops pending stages only. Callers deal with currentStage themselves.
     */
    public synchronized void clearStageQueue() {
        if (stageQueue != null) {
            stageQueue.clear();
        }
    }

    /**
     * Matches type 90 with id 2304, at least 9 bytes and module 10 read from bytes 6 and 7. Byte 8
     * goes to listeners as the port id.
     */
    public boolean handleAudioPathNotify(int raceId, byte[] data, int type) {
        if (type != 90) {
            return false;
        }
        if (raceId != 2304) {
            return false;
        }

        if (data.length < 9) {
            return false;
        }
        int module = ByteUtils.bytesToInt(data[7], data[6]);

        if (module != 10) {
            return false;
        }
        logger.d("LorvevelMmiMgr", "isDeviceAudioPathNotify");
        byte portId = data[8];
        listenerMgr.notifyAudioPath(portId);
        return true;
    }

    /**
     * Uses the same type and id as the audio-path check but with module 20. Listeners always get
     * the result and byte 9. Only on success is the agent channel applied, and only value 1 gives
     * true.
     */
    public boolean handleRhoDone(int raceId, byte[] data, int type) {
        if (type != 90) {
            return false;
        }
        if (raceId != 2304) {
            return false;
        }
        logger.d("LorvevelMmiMgr", "isDeviceRhoDone()");
        int module = ByteUtils.bytesToInt(data[7], data[6]);
        if (module != 20) {
            logger.d("LorvevelMmiMgr", "module != 20");
            return false;
        }
        byte result = data[8];
        byte channel = data[9];
        logger.d("LorvevelMmiMgr", "result = " + ByteUtils.byteToHexString(result) + ", agentChannel = " + ByteUtils.byteToHexString(channel));
        // 若狀態為 0 則代表 RHO 成功
        boolean sucFlag = result == 0;
        listenerMgr.notifyRhoDone(sucFlag, channel);
        if (sucFlag) {
            applyAgentChannel(channel == 1);
        }
        return true;
    }

    /**
     * Two forms are accepted, both type 92 or 93 with id 2305. The first form requires byte 6 = 5,
     * byte 7 = 0, status byte 8 = 0, byte 12 = 5 and at least 13 bytes.
     */
    public boolean handleStatusUpdate(int raceId, byte[] data, int type) {
        if (data.length >= 13 && (data[1] == 92 || data[1] == 93)
                && raceId == 2305 && data[6] == 5
                && data[7] == 0 && data[8] == 0 && data[12] == 5) {
            logger.d("LorvevelMmiMgr", "Get notify for status update from device.");
            logger.d("LorvevelMmiMgr", "notify packet = " + ByteUtils.bytesToHexString(data));
            // Bytes 6 and 7 are fixed by the test above, so this is always 5.
            int moduleId = (data[7] << 8) + data[6];
            // Everything from byte 9 onward goes to listeners as the event payload.
            byte[] rspData = Arrays.copyOfRange(data, 9, data.length);
            listenerMgr.notifyObjectEvent(moduleId, rspData);
            return true;
        }
        else if (data.length >= 10 && (data[1] == 92 || data[1] == 93)
                && raceId == 2305 && data[8] == 0) {
            logger.d("LorvevelMmiMgr", "Get notify for status update from device.");
            logger.d("LorvevelMmiMgr", "notify packet = " + ByteUtils.bytesToHexString(data));
            // The second form takes any module with byte 8 = 0 and at least 10 bytes. Byte 7 is
            // the high byte: bytes 6 = 0x05 and 7 = 0x01 give 0x0105 = 261.
            int moduleId = ((data[7] & 0xFF) << 8) + (data[6] & 0xFF);
            // Byte 9 is read signed, so 0xFF arrives as state -1.
            int state = data[9];
            logger.d("LorvevelMmiMgr", "notifyUpdateDeviceStatus: module id = " + moduleId + ", status code = " + state);
            listenerMgr.notifyDeviceStatus(moduleId, state);
            return true;
        }
        return false;
    }

    /**
     * Matches type 91 or 93 with id 3328. The first pair with major 5 becomes the peer; if none
     * has major 5, the peer is cleared.
     */
    public boolean handlePartnerNotify(int raceId, byte[] data, int type) {
        if ((type != 91 && type != 93) || raceId != 3328) {
            return false;
        }
        List<PacketHeader> peerList = new ArrayList<>();
        // Reads (major, minor) pairs from byte 6 on. An 11-byte packet gives pairs at 6-7 and 8-9,
        // and the unpaired byte 10 is ignored.
        for (int i = 6; i < data.length - 1; i += 2) {
            PacketHeader sendTarget = new PacketHeader();
            sendTarget.major = data[i];
            sendTarget.minor = data[i + 1];
            peerList.add(sendTarget);
        }
        PacketHeader matchedPeer = null;
        for (PacketHeader peer : peerList) {
            if (peer.major == 5) {
                matchedPeer = peer;
                break;
            }
        }
        logger.d("LorvevelMmiMgr", (matchedPeer == null ? "partner not existing" : "partner found"));
        setPeer(matchedPeer);
        return true;
    }

    /**
     * Called only while no stage is active. It forwards a full copy of any type-93 packet with
     * module -1.
     */
    public boolean handleUnknownNotify(int raceId, byte[] data, int type) {
        if (data.length >= 2 && data[1] == 93) {
            logger.d("LorvevelMmiMgr", "Get unknown notify from device.");
            logger.d("LorvevelMmiMgr", "notify packet = " + ByteUtils.bytesToHexString(data));
            byte[] rspData = Arrays.copyOfRange(data, 0, data.length);
            listenerMgr.notifyObjectEvent(-1, rspData);
            return true;
        }
        return false;
    }

    public void applyAgentChannel(boolean channel) {
        listenerMgr.notifyAgentChannel(channel);
    }

    /**
     * Each single-stage helper offers one stage and polls. If a stage is already running, the new
     * one waits behind it.
     */
    public void queueModeStage(byte fStopMode) {
        stageQueue.offer(new GetAgentStatusStage(this, fStopMode));
        pollStageQueue();
    }

    public void queueStartStage() {
        stageQueue.offer(new GetAncStatusStage(this));
        pollStageQueue();
    }

    public void queueEndStage() {
        stageQueue.offer(new CheckAgentChannelCommand(this));
        pollStageQueue();
    }

    public void queueTripleByteStage(byte flag, byte mode, byte logging) {
        stageQueue.offer(new AncOnCommand(this, flag, mode, logging));
        pollStageQueue();
    }

    public void queueByteStage(byte ncVal) {
        stageQueue.offer(new AncOffCommand(this, ncVal));
        pollStageQueue();
    }

    public void queueRoleStage(boolean enableFlag) {
        stageQueue.offer(new SetEnableStage(this, enableFlag));
        pollStageQueue();
    }

    public void queueBoolStage(boolean mode) {
        stageQueue.offer(new GameModeCommand(this, mode));
        pollStageQueue();
    }

    public void queueChannelStage(short gain, byte side, boolean fade) {
        stageQueue.offer(new AncPassThruGainCommand(this, gain, side, fade));
        pollStageQueue();
    }

    public void queueTripleStage(byte findMe, byte id, byte active) {
        stageQueue.offer(new FindMeCommand(this, findMe, id, active));
        pollStageQueue();
    }

    public void queueFlagStage(boolean enabled) {
        stageQueue.offer(new SetIrOnOffStage(this, enabled));
        pollStageQueue();
    }

    /**
     * Each flag adds its own stage, the local read before the relay read.
     */
    public void queueFlaggedStages(boolean withFits, boolean otherFits) {
        if (withFits) {
            stageQueue.offer(new GetKeyMapStage(this));
        }
        if (otherFits) {
            stageQueue.offer(new GetKeyMapRelayStage(this));
        }
        pollStageQueue();
    }

    /**
     * Two groups of three stages, local then relay, each ending with a ReloadNvStage for key
     * 0xF2E7.
     */
    public void queueFlaggedStatusStages(boolean fits, boolean otherFits) {
        if (fits) {
            stageQueue.offer(new KeyMapCommand(this));
            stageQueue.offer(new PeerKeyMapCommand(this));
            stageQueue.offer(new ReloadNvStage(this, (short) 0xF2E7));
        }
        if (otherFits) {
            stageQueue.offer(new KeyMapRelayCommand(this));
            stageQueue.offer(new SetPeerKeyMapRelayStage(this));
            stageQueue.offer(new ReloadNvRelayStage(this, (short) 0xF2E7));
        }
        pollStageQueue();
    }

    /**
     * With withRelay, the order is relay set, local set, relay reload, local reload, so both sets
     * finish before either reload.
     */
    public void queueByteStages(byte index, boolean withRelay) {
        if (withRelay) {
            stageQueue.offer(new SetVaIndexRelayStage(this, index));
        }
        stageQueue.offer(new SetVaIndexStage(this, index));
        if (withRelay) {
            stageQueue.offer(new ReloadNvRelayStage(this, (short) 0xF2EA));
        }
        stageQueue.offer(new ReloadNvStage(this, (short) 0xF2EA));
        pollStageQueue();
    }

    // Only queues the stages; the caller starts polling.
    public void queueDataTransfer(byte[] data, boolean withFits, int recordId) {
        if (withFits) {
            stageQueue.offer(new CheckPartnerStage(this));
            stageQueue.offer(new ReclaimNvKeyRelayStage(this, (short) data.length));
            stageQueue.offer(new WriteFullKeyStage2(this, recordId, data, 3));
        }
        // The length is cast to short, which keeps the low 16 bits: 40000 bytes become -25536.
        stageQueue.offer(new ReclaimNvKeyStage(this, (short) data.length));
        stageQueue.offer(new WriteFullKeyStage(this, recordId, data, 3));
    }

    public void queueStopStage() {
        stageQueue.offer(new GetBdAddressStage(this));
        pollStageQueue();
    }

    public void queueCleanupStage() {
        stageQueue.offer(new GetIrOnOffStage(this));
        pollStageQueue();
    }

    public void queueSimpleStage() {
        stageQueue.offer(new GetPassThruGainStage(this));
        pollStageQueue();
    }

    /**
     * Passes the role's id, not the Role object.
     */
    public void queueRoleIdStage(Role mode) {
        stageQueue.offer(new GetFwVersionStage(this, mode.getId()));
        pollStageQueue();
    }

    public void queueAltFlaggedStages(boolean withFits, boolean otherFits) {
        if (withFits) {
            stageQueue.offer(new GetVaIndexStage(this));
        }
        if (otherFits) {
            stageQueue.offer(new GetVaIndexRelayStage(this));
        }
        pollStageQueue();
    }

    /**
     * The local pair is queued unless the role is PARTNER, and the relay pair unless it is AGENT.
     * A role that is neither queues all four.
     */
    public void queueRoleStages(Role role) {
        if (role != Role.PARTNER) {
            stageQueue.offer(new GetDefaultDeviceNameStage(this));
            stageQueue.offer(new GetUserDeviceNameStage(this));
        }
        if (role != Role.AGENT) {
            stageQueue.offer(new GetDefaultDeviceNameRelayStage(this));
            stageQueue.offer(new GetUserDeviceNameRelayStage(this));
        }
        pollStageQueue();
    }

    public void queueRoleStagesAlt(Role role) {
        if (role != Role.PARTNER) {
            stageQueue.offer(new GetDeviceInfoStage(this));
        }
        if (role != Role.AGENT) {
            stageQueue.offer(new GetDeviceInfoRelayStage(this));
        }
        pollStageQueue();
    }

    public void queueRestartStage() {
        stageQueue.offer(new CheckPartnerStage(this));
        pollStageQueue();
    }

    public void queueResetStage() {
        stageQueue.offer(new GetGameModeStage(this));
        pollStageQueue();
    }

    /**
     * If building or offering a stage throws, listeners get a stopped event for this fixed stage
     * name on a new thread instead of the exception.
     */
    public void setClassicDeviceName(String devName, boolean withFits) {
        try {
            stageQueue.offer(new DeviceNameCommand(this, devName));
            if (withFits) {
                stageQueue.offer(new RelayDeviceNameCommand(this, devName));
            }
            pollStageQueue();
        } catch (Exception e) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    listenerMgr.notifyStopped("MmiStageSetClassicDeviceName");
                }
            }).start();
        }
    }

    /**
     * Logs data and rspType in hex before queuing.
     */
    public void sendCustomCommand(byte[] data, byte rspType) {
        logger.d("LorvevelMmiMgr", "function = " + "sendCustomCommand" + ", variable = " + "data" + ": " + ByteUtils.bytesToHexString(data) + "; rspType" + ": " + ByteUtils.byteToHexString(rspType));
        stageQueue.offer(new CommonCommand(this, data, rspType));
        pollStageQueue();
    }

    /**
     * Listeners get state byte 8 only when status byte 7 is 0. Any type-0x5D, id-0x1401 packet of
     * 9 or more bytes still returns true, so a nonzero status is taken without notifying anyone.
     */
    public final boolean isDeviceShareModeNotify(int raceId, byte[] packet, int type) {
        if (type != 0x5D) {
            return false;
        }
        if (raceId != 0x1401) {
            return false;
        }
        // status at index 7, state at index 8
        if (packet.length < 9) {
            return false;
        }
        logger.d("LorvevelMmiMgr", "isDeviceShareModeNotify");
        if (packet[7] == 0) {
            byte state = packet[8];
            listenerMgr.notifyShareModeState(state);
        }
        return true;
    }

    public final boolean isDeviceDataNotify(int raceId, byte[] packet, int type) {
        // Accepts only type 0x5D with id 0x2C86. Everything from byte 8 onward is
        // passed on as data, so 9 bytes gives at least one data byte.
        if (packet.length >= 9 && packet[1] == 0x5D) {
            if (raceId == 0x2C86) {
                logger.d("LorvevelMmiMgr", "Get notify for status update from device.");
                logger.d("LorvevelMmiMgr", "notify packet = " + ByteUtils.bytesToHexString(packet));

                // Byte 7 is the high byte: bytes 6 = 0x10 and 7 = 0x02 give module 0x0210 = 528.
                int moduleID = ((packet[7] & 0xFF) << 8) + (packet[6] & 0xFF);
                // Delivery runs on a new thread that does not hold stageLock, so listener code
                // cannot hold up packet handling. The copy is taken inside that thread from the
                // captured array.
                Thread nThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        byte[] data = Arrays.copyOfRange(packet, 8, packet.length);
                        logger.d("LorvevelMmiMgr", "notifyUpdateDeviceData: module id = " + moduleID);
                        logger.d("LorvevelMmiMgr", "notifyUpdateDeviceData: data = " + ByteUtils.bytesToHexString(data));
                        listenerMgr.notifyObjectEvent(moduleID, data);
                    }
                });
                nThread.start();
                return true;
            }
        }
        return false;
    }

    public final void getLinkHistory() {
        stageQueue.offer(new LinkHistoryGet(this));
        pollStageQueue();
    }


    /**
     * Only queues; the caller starts polling. The local reclaim and write for record 0xE1E0 come
     * first, and with flag a destination check and the relay pair follow. This is the reverse of
     * queueDataTransfer, which puts the relay side first.
     */
    public final void enqueueStagesWithCompletion(byte[] roleSomething, boolean flag) {
        stageQueue.offer(new ReclaimNvKeyStage(this, (short) roleSomething.length));
        stageQueue.offer(new WriteFullKeyStage(this, 0xE1E0, roleSomething, 0x03));
        if (flag) {
            stageQueue.offer(new GetAvailableDestination(this));
            stageQueue.offer(new ReclaimNvKeyRelayStage(this, (short) roleSomething.length));
            stageQueue.offer(new WriteFullKeyStage2(this, 0xE1E0, roleSomething, 0x03));
        }
    }

    /**
     * Compares the raw byte with Role.AGENT's id. Any other byte queues GetBatteryRelay.
     */
    public final void enqueueRoleStage(byte role) {
        if (role == Role.AGENT.getId()) {
            stageQueue.offer(new GetAgentStatusStage(this, role));
        } else {
            stageQueue.offer(new GetBatteryRelay(this));
        }
        pollStageQueue();
    }

    public final void enqueuePartnerStage(Role targetRole) {
        stageQueue.offer(new GetFwVersion(this, targetRole));
        pollStageQueue();
    }

    /**
     * Uses the same role rule as queueRoleStages: the local stage unless PARTNER, the relay stage
     * unless AGENT.
     */
    public final void enqueueAgentStage(Role targetRole) {
        if (targetRole != Role.PARTNER) {
            stageQueue.offer(new GetFwInfo(this, targetRole));
        }
        if (targetRole != Role.AGENT) {
            stageQueue.offer(new GetFwInfoRelay(this, targetRole));
        }
        pollStageQueue();
    }

    public final void getPairingModeState() {
        stageQueue.offer(new PairingModeStateGet(this));
        pollStageQueue();
    }

    /**
     * Queues the request-type name reads under the same role rule as queueRoleStages.
     */
    public final void enqueueRoleStages(Role targetRole) {
        if (targetRole != Role.PARTNER) {
            stageQueue.offer(new GetDefaultDeviceName(this));
            stageQueue.offer(new GetUserDeviceName(this));
        }
        if (targetRole != Role.AGENT) {
            stageQueue.offer(new GetDefaultDeviceNameRelay(this));
            stageQueue.offer(new GetUserDeviceNameRelay(this));
        }
        pollStageQueue();
    }

    public final void enqueueStagesWithParams(byte ancType, byte ancParam) {
        stageQueue.offer(new AncOnRequest(this, ancType, ancParam));
        pollStageQueue();
    }

    public final void getShareMode() {
        stageQueue.offer(new ShareModeGet(this));
        pollStageQueue();
    }

    public final void setShareMode(boolean enable) {
        stageQueue.offer(new SetShareMode(this, enable));
        pollStageQueue();
    }


    /**
     * Same ordering as queueByteStages, built from request types.
     */
    public final void enqueueStageByteWithFlag(byte vaIndex, boolean flag) {
        if (flag) {
            stageQueue.offer(new SetVaIndexRelay(this, vaIndex));
        }
        stageQueue.offer(new SetVaIndex(this, vaIndex));
        if (flag) {
            stageQueue.offer(new ReloadNvRelayRequest(this, (short) 0xF2EA));
        }
        stageQueue.offer(new ReloadNvRequest(this, (short) 0xF2EA));
        pollStageQueue();
    }

    public final void enqueueStageShort(short gain) {
        stageQueue.offer(new SetAncPassThruGainRequest(this, gain));
        pollStageQueue();
    }

    public final void enqueueStageIntBytes(int linkMode, byte[] address) {
        stageQueue.offer(new SetDeviceLinkRequest(this, linkMode, address));
        pollStageQueue();
    }

    public final void enqueueStageWithData(byte[] command, byte respId) {
        stageQueue.offer(new CommonStageRequest(this, command, respId));
        pollStageQueue();
    }

    /**
     * The agent read comes before the partner read.
     */
    public final void getKeyActionFromRam(boolean agent, boolean partner) {
        if (agent) {
            stageQueue.offer(new KeyActionFromRam(this));
        }
        if (partner) {
            stageQueue.offer(new KeyActionFromRamRelay(this));
        }
        pollStageQueue();
    }

    public final void getAvailableDestination() {
        stageQueue.offer(new GetAvailableDestination(this));
        pollStageQueue();
    }

    public final void requestAncOff() {
        stageQueue.offer(new AncOffRequest(this));
        pollStageQueue();
    }

    public final void readVersion() {
        stageQueue.offer(new ReadVersionRequest(this));
        pollStageQueue();
    }

    public final void getAudioChannel() {
        stageQueue.offer(new GetAudioChannelRequest(this));
        pollStageQueue();
    }

    public final void setGameMode(boolean enable) {
        stageQueue.offer(new SetGameModeRequest(this, enable));
        pollStageQueue();
    }

    /**
     * The agent write comes before the partner write.
     */
    public final void setKeyActionToRam(boolean agent, boolean partner) {
        if (agent) {
            stageQueue.offer(new SetKeyActionToRam(this));
        }
        if (partner) {
            stageQueue.offer(new SetKeyActionToRamRelay(this));
        }
        pollStageQueue();
    }

    public final void enqueueStageThreeBytes(byte param1, byte param2, byte param3) {
        stageQueue.offer(new RaceFindMeRequest(this, param1, param2, param3));
        pollStageQueue();
    }

    public final void getAncStatus() {
        stageQueue.offer(new GetAncStatusRequest(this));
        pollStageQueue();
    }

    /**
     * On failure, reports the same stage name as setClassicDeviceName.
     */
    public final void enqueueDeviceName(String name, boolean enablePlus) {
        try {
            stageQueue.offer(new SetDeviceNameRequest(this, name));
            if (enablePlus) {
                stageQueue.offer(new SetDeviceNameRelayRequest(this, name));
            }
            pollStageQueue();
        } catch (Exception e) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    listenerMgr.notifyStopped("MmiStageSetClassicDeviceName");
                }
            }).start();

        }
    }

    public final void setPairingMode(boolean enable) {
        stageQueue.offer(new SetPairingMode(this, enable));
        pollStageQueue();
    }

    // Names the AB155x and AB1562 device controls call.
    public final void sendWithCallback(String name, MmiListener callback) { forwardListenerResult(name, callback); }
    /**
     * Stores its argument as stopOnFail.
     */
    public final void setEnabled(boolean stopOnFail) { setStopOnFail(stopOnFail); }
    public final void queryAgentIsRight() { getAudioChannel(); }
    public final void queryAncStatus() { getAncStatus(); }
    public final void queryPassThruGain() { queueSimpleStage(); }
    public final void queryAutoPlayPauseStatus() { queueCleanupStage(); }
    public final void queryPartnerExisting() { getAvailableDestination(); }
    public final void queryVaIndex(boolean agent, boolean partner) { queueAltFlaggedStages(agent, partner); }
    public final void queryKeyMap(boolean agent, boolean partner) { getKeyActionFromRam(agent, partner); }
    public final void queryLeakageDetection(boolean enable) { queueRoleStage(enable); }
    public final void queryShareModeState() { getShareMode(); }
    public final void querySmartSwitchStatus() { queueResetStage(); }
    public final void queryLinkHistory() { getLinkHistory(); }
    public final void queryPairingModeState() { getPairingModeState(); }
    public final void enqueueStagesByte(byte index, boolean flag) { enqueueStageByteWithFlag(index, flag); }
    public final void enqueueStagesFlags(boolean agent, boolean partner) { setKeyActionToRam(agent, partner); }
    public final void enqueueStageBool(boolean enable) { queueFlagStage(enable); }
    public final void setAncOff() { requestAncOff(); }
    public final void prepareAncNvSave() { readVersion(); }
    public final void enqueueStageBytes(byte filter, byte mode) { enqueueStagesWithParams(filter, mode); }
    public final void enqueueSetupStages(byte[] data, boolean flag) { enqueueStagesWithCompletion(data, flag); }
    public final void setSmartSwitch(boolean enable) { setGameMode(enable); }

    /**
     * Runs on the Timer's own thread when no reply cancelled it first.
     */
    public class RspTimeoutTask extends TimerTask {
        @Override
        public final void run() {
            logger.d("LorvevelMmiMgr", "RspTimeoutTask()");
            // The reset happens before the lock and the stale check, so even a task that was
            // replaced restores the default.
            setRspTimeoutMs(defaultTimeoutMs);

            try {
                if (stageLock.tryLock() || stageLock.tryLock(lockTimeoutMs, TimeUnit.MILLISECONDS)) {
                    // A task that was replaced or cancelled exits here, so only the latest timer
                    // can act on the current stage.
                    if (rspTimerTask != this) {
                        return;
                    }
                    stopRspTimer();
                    // With no current stage, the task only releases the owner.
                    if (getCurrentStage() == null) {
                        setCurrentStage(null);
                        hostManager.releaseOwner("LorvevelMMI");
                        return;
                    }

                    String simpleName = getCurrentStage().getSimpleName();
                    logger.d("LorvevelMmiMgr", simpleName + ": RspTimeoutTask");

                    // On a retry the stage stays current and the queue is kept. Otherwise the
                    // whole queue is dropped even when the run is not stopping, unlike a failed
                    // reply, which moves on to the next stage.
                    if (!getCurrentStage().doRetry()) {
                        clearStageQueue();
                        boolean isStopWhenFail = getCurrentStage().isStopWhenFail();
                        boolean isFinishedMsg = getCurrentStage().isFinished();
                        setCurrentStage(null);
                        hostManager.releaseOwner("LorvevelMMI");
                        // Stop cases send a stopped callback. Otherwise finished stages with
                        // customListener get onMessage, and all others reach listeners as a
                        // response timeout.
                        if (isStopWhenFail || isStopOnFail()) {
                            logger.d("LorvevelMmiMgr", "doRetry() return false, stop");
                            if (isFinishedMsg && customListener != null) {
                                logger.d("LorvevelMmiMgr", "mLorvevelCustomizedApiListener.onStopped()");
                                customListener.onStopped(simpleName);
                            } else {
                                logger.d("LorvevelMmiMgr", "gLorvevelMmiListenerMgr.onStopped()");
                                listenerMgr.notifyStopped(simpleName);
                            }
                        } else if (isFinishedMsg && customListener != null) {
                            logger.d("LorvevelMmiMgr", "mLorvevelCustomizedApiListener.onRspTimeout()");
                            customListener.onMessage(simpleName);
                        } else {
                            logger.d("LorvevelMmiMgr", "gLorvevelMmiListenerMgr.onResponseTimeout()");
                            listenerMgr.notifyResponseTimeout();
                        }
                    }
                }
            } catch (Exception e) {
                logger.e(e);
            } finally {
                if (stageLock.isHeldByCurrentThread()) {
                    stageLock.unlock();
                }
            }
        }
    }

    // ---- aliases for LorvevelDeviceControlImpl (helper h8d) ----
    public final void requestAncStatus() { queueStartStage(); }
    /**
     * Queues the same pass-through gain read as queryPassThruGain.
     */
    public final void requestAncSettings() { queueSimpleStage(); }
    public final void setMultiAi(byte index, boolean withRelay) { queueByteStages(index, withRelay); }
}
