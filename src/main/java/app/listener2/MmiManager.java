package app.listener2;

import host.Connection;
import host.HostPacketListener;
import host.HostScheduler;
import host.HostStateListener;

import com.lorvevel.liblogger.LorvevelLogger;

import util.ByteUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

import app.cmd.mmi.CommandTask;
import app.cmd.mmi.CommonStageRequest;
import app.cmd.mmi.AncOffRequest;
import app.cmd.mmi.AncOnRequest;
import app.cmd.mmi.ReadVersionRequest;
import app.cmd.mmi.ReloadNvRequest;
import app.cmd.mmi.ReloadNvRelayRequest;
import app.cmd.mmi.SetAncPassThruGainRequest;
import app.cmd.mmi.SetDeviceNameRequest;
import app.cmd.mmi.SetDeviceNameRelayRequest;
import app.cmd.mmi.SetDeviceLinkRequest;
import app.cmd.mmi.SetGameModeRequest;
import app.cmd.mmi.GetAudioChannelRequest;
import app.cmd.mmi.SetKeyActionToRam;
import app.cmd.mmi.GetAvailableDestination;
import app.cmd.mmi.SetKeyActionToRamRelay;
import app.cmd.mmi.GetDefaultDeviceName;
import app.cmd.mmi.SetPairingMode;
import app.cmd.mmi.GetDefaultDeviceNameRelay;
import app.cmd.mmi.SetShareMode;
import app.cmd.mmi.GetUserDeviceName;
import app.cmd.mmi.SetVaIndex;
import app.cmd.mmi.GetUserDeviceNameRelay;
import app.cmd.mmi.SetVaIndexRelay;
import app.cmd.mmi.GetFwInfo;
import app.cmd.mmi.GetFwInfoRelay;
import app.cmd.mmi.GetBatteryRequest;
import app.cmd.mmi.GetBatteryRelay;
import app.cmd.mmi.GetFwVersion;
import app.cmd.mmi.IrOnOffGet;
import app.cmd.mmi.GameModeGet;
import app.cmd.mmi.IrOnOffSet;
import app.cmd.mmi.KeyActionFromRam;
import app.cmd.mmi.NvKeyReclaim;
import app.cmd.mmi.KeyActionFromRamRelay;
import app.cmd.mmi.NvKeyReclaimRelay;
import app.cmd.mmi.LinkHistoryGet;
import app.cmd.mmi.NvKeyWriteFullKey;
import app.cmd.mmi.PairingModeStateGet;
import app.cmd.mmi.NvKeyWriteFullKeyRelay;
import app.cmd.mmi.PassThruGainGet;
import app.cmd.mmi.ShareModeGet;
import app.cmd.mmi.VaIndexGet;
import app.cmd.mmi.VaIndexGetRelay;
import app.cmd.mmi.DeviceStateSet;
import app.cmd.mmi.RaceFindMeRequest;
import app.cmd.mmi.GetAncStatusRequest;

import app.role.Role;
import event.AncEventType;
import link.Transport;
import protocol.packet.PacketHeader;
import api.AncEventSink;

public class MmiManager implements AncEventSink {
    // --- Current fields ---
    public Connection connectionManager;

    public LorvevelLogger logger = LorvevelLogger.getInstance();

    public Timer rspTimer;
    public TimerTask rspTimerTask;
    public int rspTimeoutMs = defaultRspTimeoutMs;
    public boolean stopOnFail = false;
    public CommandTask currentStage;

    public PacketHeader partner;

    public MmiCallback customApiListener = null;

    public Queue<CommandTask> stageQueue;
    public Object timerLock = new Object();


    public static int defaultRspTimeoutMs = 2000;   //ms

    public String deviceAddress;
    public Transport configStore;

    public MmiListenerManager mmiCommands;
    /* --- Current fields end ---*/

    // --- Listeners (as anonymous) ---
    public HostStateListener hostStateListener = new HostStateListener() {
        // Drops any stages left from an earlier session before new ones are queued.
        @Override
        public void onHostInitialized() {
            try {
                connectionManager.setTransportType(AncEventType.AncEventKind.H4);

                stageQueue.clear();
                currentStage = null;
            } catch (Exception e) {
                logger.e(e);
            }
        }

        @Override
        public void onHostConnected() {
            logger.d("LorvevelMmiMgr", "onHostConnected");
            connectionManager.setTransportType(AncEventType.AncEventKind.H4);
            connectionManager.startHost();
        }

        @Override
        public void onHostDisconnected() {
            logger.d("LorvevelMmiMgr", "onHostDisconnected reopen flag: " + connectionManager.getReopenFlag());
            try {
                // The timer is cancelled before the queue is cleared, so a timeout cannot act on a
                // stage that is being dropped.
                cancelRspTimer();

                synchronized (stageQueue) {
                    stageQueue.clear();
                    currentStage = null;
                }
            } catch (Exception e) {
                logger.e(e);
            }

            boolean reopenFlag = connectionManager.getReopenFlag();
            // Reopens only when the connection's reopen flag is set.
            if (reopenFlag) {
                connectionManager.reopen();
            }
        }

        @Override
        public void onHostWaitingConnectable() {
        }

        @Override
        public void onHostError(int errorCode) {
        }
    };


    public HostPacketListener hostPacketListener = new HostPacketListener() {
        @Override
        public boolean onHostPacketReceived(byte[] packet) {
            synchronized (stageQueue) {
                boolean isDone = true;
                // The id is read from bytes 4 and 5 and the type from byte 1. Notifications are
                // checked first, so they are handled even while a stage is waiting for its
                // response.
                int raceId = ByteUtils.bytesToInt(packet[5], packet[4]);
                int type = packet[1];

                // A notification that matches returns true here and is never passed to the current
                // stage.
                if (isDeviceShareModeNotify(raceId, packet, type)) return true;

                // status notify analysis
                if (isDeviceStatusNotify(raceId, packet, type)) return true;

                CommandTask commandTask = currentStage;
                // With no stage running, the packet is only checked for a partner list and is
                // reported as not handled.
                if (commandTask == null) {
                    // No stage is running: look for the partner entry in the packet.
                    parsePartnerList(raceId, packet, type);
                    isDone = false;
                    return isDone;
                }
                else {
                    boolean isWaitingResp = commandTask.isWaitingResp();
                    // A stage that is not waiting for a response does not take the packet, and the
                    // timer keeps running.
                    if (!isWaitingResp) {
                        logger.d("LorvevelMmiMgr", "mIsWaitingResp == false");
                        isDone = false;
                        return isDone;
                    }

                    CommandTask commandTask2 = currentStage;
                    if (commandTask2 != null) {
                        boolean isExpectedResp = commandTask2.isExpectedResp(raceId, type, packet);
                        if (!isExpectedResp) {
                            logger.d("LorvevelMmiMgr", "not the expected race ID or Type");
                            isDone = false;
                            return isDone;
                        }
                        // The timer is cancelled only after the packet matches, so an unrelated
                        // packet cannot cancel a pending timeout.
                        cancelRspTimer();

                        commandTask2.handleResp(raceId, packet, type);
                        if (currentStage.isRespStatusSuccess()) {
                            mmiCommands.notifyResponseSuccess(currentStage.getSimpleName());
                        } else if (currentStage.doRetry()) {
                            return true;
                        } else if (stopOnFail || currentStage.isStopWhenFail()) {
                            logger.d("LorvevelMmiMgr", "stop when fail");
                            isDone = true;
                            // The timeout goes back to the default, so a value set for this run
                            // does not carry into the next one.
                            setRspTimeout(defaultRspTimeoutMs);
                            String stageTag = currentStage.getSimpleName();
                            currentStage = null;
                            clearStageQueue();
                            mmiCommands.notifyStopped(stageTag);
                            if (customApiListener != null) {
                                customApiListener.onStopped(stageTag);
                            }
                            connectionManager.releaseLock("LorvevelMMI");
                            return isDone;
                        }
                        // A failed stage that is neither retried nor stopped falls through and the
                        // next stage starts, just as after a success.
                        currentStage = stageQueue.poll();
                        if (currentStage != null) {
                            logger.d("LorvevelMmiMgr", "mCurrentStage = " + currentStage.getSimpleName());
                            currentStage.start();
                        } else {
                            logger.d("LorvevelMmiMgr", "mCurrentStage == null");
                            // The lock is released only when the queue is empty, so it stays held
                            // across a whole run of stages.
                            connectionManager.releaseLock("LorvevelMMI");
                        }
                        return isDone;
                    } else {
                        return isDone;
                    }
                }
            }
        }

        @Override
        public void onHostScheduleTimeout(HostScheduler.ScheduleEntry entry) {
        }
    };


    public MmiManager(String deviceAddress, Connection connection, Transport configStore) {
        stageQueue = new ConcurrentLinkedQueue<>();

        mmiCommands = new MmiListenerManager();

        this.deviceAddress = deviceAddress;
        this.connectionManager = connection;
        connection.addHostStateListener("LorvevelMmiMgr", hostStateListener);
        connectionManager.addHostPacketListener("LorvevelMmiMgr", hostPacketListener);
        this.configStore = configStore;
    }

    /**
     * Only one stage runs at a time. If a stage is already running, the new stage stays queued and
     * starts when the running one completes.
     */
    public final synchronized void startPollStageQueue() {
        logger.d("LorvevelMmiMgr", "startPollStageQueue");
        synchronized (stageQueue) {
            if (currentStage == null) {
                currentStage = stageQueue.poll();
                currentStage.start();
            } else {
                logger.d("LorvevelMmiMgr", "mCurrentStage != null");
                return;
            }
        }
    }

    /**
     * Same as startPollStageQueue but without logging. The current stage is only changed while
     * holding the stageQueue lock.
     */
    public final synchronized void pollStageQueue() {
        synchronized (stageQueue) {
            if (currentStage == null) {
                currentStage = stageQueue.poll();
                currentStage.start();
            }
        }
    }

    public final synchronized void clearStageQueue() {
        if (stageQueue != null) {
            stageQueue.clear();
        }
    }

    /**
     * Any earlier timer is cancelled first, so at most one timeout is pending. A new Timer is
     * created each time because a cancelled java.util.Timer cannot schedule again.
     */
    public final void startRspTimer() {
        logger.d("LorvevelMmiMgr", "startRspTimer()");
        synchronized (timerLock) {
            cancelRspTimer();
            rspTimer = new Timer();
            rspTimerTask = new RspTimeoutTask();
            rspTimer.schedule(rspTimerTask, rspTimeoutMs);
            logger.d("LorvevelMmiMgr", "Rsp Timer started with timeout(ms): " + rspTimeoutMs);
        }
    }

    /**
     * Cancelling the Timer also stops its background thread.
     */
    public final void cancelRspTimer() {
        synchronized (timerLock) {
            if (rspTimer != null) {
                rspTimer.cancel();
                rspTimer = null;
            }
            if (rspTimerTask != null) {
                rspTimerTask.cancel();
                rspTimerTask = null;
            }
        }
    }

    /**
     * Runs on the Timer thread when no matching response arrived within rspTimeoutMs.
     */
    public class RspTimeoutTask extends TimerTask {
        @Override
        public final void run() {
            logger.d("LorvevelMmiMgr", "RspTimeoutTask()");
            // The timeout is reset before anything else, so a changed value is used for one stage
            // only.
            setRspTimeout(defaultRspTimeoutMs);
            synchronized (stageQueue) {
                mmiCommands.notifyResponseTimeout();
                connectionManager.releaseLock("LorvevelMMI");
                rspTimer = null;
                if (currentStage != null) {
                    String stageTag = currentStage.getSimpleName();
                    logger.d("LorvevelMmiMgr", stageTag + ": RspTimeoutTask");
                    // On a retry the stage stays current and the lock stays released until the
                    // stage takes it again.
                    if (currentStage.doRetry()) {
                        logger.d("LorvevelMmiMgr", "doRetry() return true");
                        return;
                    } else if (currentStage.isStopWhenFail() || stopOnFail) {
                        logger.d("LorvevelMmiMgr", "doRetry() return false, stop");
                        clearStageQueue();
                        currentStage = null;
                        mmiCommands.notifyStopped(stageTag);
                        if (customApiListener != null) {
                            customApiListener.onStopped(stageTag);
                        }
                    } else {
                        // The current stage is cleared only when a custom listener is set. Queued
                        // stages are not started from this path.
                        if (customApiListener != null) {
                            logger.d("LorvevelMmiMgr", "mLorvevelCustomizedApiListener.onRspTimeout");
                            currentStage = null;
                            customApiListener.onLogMessage(stageTag);
                        }
                    }
                }
            }
        }
    }
    /**
     * Handles type 0x5D with id 0x1401. It needs at least 9 bytes because byte 7 holds the status
     * and byte 8 the state.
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
        // The state is reported only when the status is zero, but the packet is treated as handled
        // either way.
        if (packet[7] == 0) {
            byte state = packet[8];
            mmiCommands.notifyShareModeState(state);
        }
        return true;
    }

    public final boolean isDeviceStatusNotify(int raceId, byte[] packet, int type) {
        // The first form needs 10 bytes because it reads byte 9. It accepts type 0x5C or 0x5D with
        // id 0x0901, and byte 8 must be zero.
        if (packet.length >= 10 && (packet[1] == 0x5C || packet[1] == 0x5D)) {
            if (raceId == 0x0901) {
                if (packet[8] == 0x00) {
                    logger.d("LorvevelMmiMgr", "Get notify for status update from device.");
                    logger.d("LorvevelMmiMgr", "notify packet = " + ByteUtils.bytesToHexString(packet));

                    // Byte 7 is the high byte and byte 6 the low byte. For example, 0x02 at 6 and
                    // 0x01 at 7 gives 0x0102 = 258.
                    int moduleID = (packet[7] << 8) + packet[6];
                    // Listeners are called on a new thread, so they do not run on the packet
                    // thread while the stageQueue lock is held.
                    Thread nThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            logger.d("LorvevelMmiMgr", "notifyUpdateDeviceStatus: module id = " + moduleID
                                    + ", status code = " + (int) packet[9]);
                            mmiCommands.notifyResult(moduleID, packet[9]);
                        }
                    });
                    nThread.start();
                    return true;
                }
            }
        }
        // The second form accepts only type 0x5D with id 0x2C86. Everything from byte 8 onward is
        // passed on as data, so 9 bytes gives at least one data byte.
        if (packet.length >= 9 && packet[1] == 0x5D) {
            if (raceId == 0x2C86) {
                logger.d("LorvevelMmiMgr", "Get notify for status update from device.");
                logger.d("LorvevelMmiMgr", "notify packet = " + ByteUtils.bytesToHexString(packet));

                int moduleID = (packet[7] << 8) + packet[6];
                Thread nThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        byte[] data = Arrays.copyOfRange(packet, 8, packet.length);
                        logger.d("LorvevelMmiMgr", "notifyUpdateDeviceData: module id = " + moduleID);
                        logger.d("LorvevelMmiMgr", "notifyUpdateDeviceData: data = " + ByteUtils.bytesToHexString(data));
                        mmiCommands.notifyData(moduleID, data);
                    }
                });
                nThread.start();
                return true;
            }
        }
        return false;
    }

    /**
     * Entries are byte pairs starting at index 6. The bound length - 1 keeps i + 1 in range and
     * drops an odd trailing byte. For example, a 10-byte packet gives pairs at 6–7 and 8–9.
     */
    public final void parsePartnerList(int raceId, byte[] packet, int type) {
        if (raceId != 0x0D00) {
            return;
        }
        List<PacketHeader> partners = new ArrayList<PacketHeader>();
        for (int i = 6; i < packet.length - 1; i += 2) {
            PacketHeader partner = new PacketHeader();
            partner.major = packet[i];
            partner.minor = packet[i + 1];
            partners.add(partner);
        }
        PacketHeader partner = null;
        for (PacketHeader item : partners) {
            // The first entry whose major is 0x05 wins.
            if (item.major == 0x05) {
                partner = item;
                break;
            }
        }
        if (partner == null) {
            logger.d("LorvevelMmiMgr", "partner not existing");
        }
        // Every list packet updates the partner, so a list without a match sets it to null and
        // reports it unavailable.
        setPartner(partner);
    }

    // --- Methods ---
    public final Connection getConnectionManager() {
        return connectionManager;
    }

    public final void getLinkHistory() {
        stageQueue.offer(new LinkHistoryGet(this));
        startPollStageQueue();
    }

    /**
     * The reclaim is sized to the data length and queued before the full-key write. The relay pair
     * is queued only when flag is set, after GetAvailableDestination. This method only queues;
     * nothing starts until a poll method is called.
     */
    public final void enqueueStagesWithCompletion(byte[] roleSomething, boolean flag) {
        stageQueue.offer(new NvKeyReclaim(this, (short) roleSomething.length));
        stageQueue.offer(new NvKeyWriteFullKey(this, 0xE1E0, roleSomething, 0x03));
        if (flag) {
            stageQueue.offer(new GetAvailableDestination(this));
            stageQueue.offer(new NvKeyReclaimRelay(this, (short) roleSomething.length));
            stageQueue.offer(new NvKeyWriteFullKeyRelay(this, 0xE1E0, roleSomething, 0x03));
        }
    }

    public final void enqueueRoleStage(byte role) {
        // Only the AGENT id reads the local battery; any other byte value uses the relay.
        if (role == Role.AGENT.getId()) {
            stageQueue.offer(new GetBatteryRequest(this));
        } else {
            stageQueue.offer(new GetBatteryRelay(this));
        }
        startPollStageQueue();
    }

    public final void enqueuePartnerStage(Role targetRole) {
        stageQueue.offer(new GetFwVersion(this, targetRole));
        startPollStageQueue();
    }


    public final void enqueueAgentStage(Role targetRole) {
        // PARTNER gets only the relay and AGENT only the local request; any other role gets both.
        if (targetRole != Role.PARTNER) {
            stageQueue.offer(new GetFwInfo(this, targetRole));
        }
        if (targetRole != Role.AGENT) {
            stageQueue.offer(new GetFwInfoRelay(this, targetRole));
        }
        startPollStageQueue();
    }

    public final void getPairingModeState() {
        stageQueue.offer(new PairingModeStateGet(this));
        startPollStageQueue();
    }

    public final void enqueueRoleStages(Role targetRole) {
        if (targetRole != Role.PARTNER) {
            stageQueue.offer(new GetDefaultDeviceName(this));
            stageQueue.offer(new GetUserDeviceName(this));
        }
        if (targetRole != Role.AGENT) {
            stageQueue.offer(new GetDefaultDeviceNameRelay(this));
            stageQueue.offer(new GetUserDeviceNameRelay(this));
        }
        startPollStageQueue();
    }

    public final void getPassThruGain() {
        stageQueue.offer(new PassThruGainGet(this));
        pollStageQueue();
    }

    public final void enqueueStagesWithParams(byte param1, byte param2) {
        stageQueue.offer(new AncOnRequest(this, param1, param2));
        pollStageQueue();
    }

    public final void getShareMode() {
        stageQueue.offer(new ShareModeGet(this));
        startPollStageQueue();
    }

    public final void setShareMode(boolean enable) {
        stageQueue.offer(new SetShareMode(this, enable));
        startPollStageQueue();
    }

    /**
     * When flag is set, each relay stage runs before its local counterpart, and both reloads come
     * after both sets.
     */
    public final void enqueueStageByteWithFlag(byte param1, boolean flag) {
        if (flag) {
            stageQueue.offer(new SetVaIndexRelay(this, param1));
        }
        stageQueue.offer(new SetVaIndex(this, param1));
        if (flag) {
            stageQueue.offer(new ReloadNvRelayRequest(this, (short) 0xF2EA));
        }
        stageQueue.offer(new ReloadNvRequest(this, (short) 0xF2EA));
        startPollStageQueue();
    }

    public final void enqueueStageShort(short param) {
        stageQueue.offer(new SetAncPassThruGainRequest(this, param));
        pollStageQueue();
    }

    public final void setMmiFlag(boolean flag) {
        mmiCommands.notifySwitchState(flag);
    }

    public final void enqueueStageBool(boolean enable) {
        stageQueue.offer(new IrOnOffSet(this, enable));
        startPollStageQueue();
    }

    public final void enqueueStageIntBytes(int something, byte[] data) {
        stageQueue.offer(new SetDeviceLinkRequest(this, something, data));
        startPollStageQueue();
    }

    public final void getGameMode() {
        stageQueue.offer(new GameModeGet(this));
        pollStageQueue();
    }

    public final void getVaIndex(boolean agent, boolean partner) {
        if (agent) {
            stageQueue.offer(new VaIndexGet(this));
        }
        if (partner) {
            stageQueue.offer(new VaIndexGetRelay(this));
        }
        startPollStageQueue();
    }

    public final void enqueueStageWithData(byte[] data, byte param) {
        stageQueue.offer(new CommonStageRequest(this, data, param));
        startPollStageQueue();
    }

    public final void getKeyActionFromRam(boolean agent, boolean partner) {
        if (agent) {
            stageQueue.offer(new KeyActionFromRam(this));
        }
        if (partner) {
            stageQueue.offer(new KeyActionFromRamRelay(this));
        }
        startPollStageQueue();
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
        startPollStageQueue();
    }

    public final void setDeviceState(boolean enable) {
        stageQueue.offer(new DeviceStateSet(this, enable));
        startPollStageQueue();
    }


    public final void getAudioChannel() {
        stageQueue.offer(new GetAudioChannelRequest(this));
        startPollStageQueue();
    }

    public final void setGameMode(boolean enable) {
        stageQueue.offer(new SetGameModeRequest(this, enable));
        pollStageQueue();
    }

    public final void getIrOnOff() {
        stageQueue.offer(new IrOnOffGet(this));
        startPollStageQueue();
    }

    public final void setKeyActionToRam(boolean agent, boolean partner) {
        if (agent) {
            stageQueue.offer(new SetKeyActionToRam(this));
        }
        if (partner) {
            stageQueue.offer(new SetKeyActionToRamRelay(this));
        }
        startPollStageQueue();
    }

    public final void enqueueStageThreeBytes(byte param1, byte param2, byte param3) {
        stageQueue.offer(new RaceFindMeRequest(this, param1, param2, param3));
        startPollStageQueue();
    }

    public final void getAncStatus() {
        stageQueue.offer(new GetAncStatusRequest(this));
        pollStageQueue();
    }

    public final void enqueueDeviceName(String name, boolean enablePlus) {
        // If queuing or starting throws, the stop is reported on a new thread with a fixed stage
        // tag.
        try {
            stageQueue.offer(new SetDeviceNameRequest(this, name));
            if (enablePlus) {
                stageQueue.offer(new SetDeviceNameRelayRequest(this, name));
            }
            startPollStageQueue();
        } catch (Exception e) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mmiCommands.notifyStopped("MmiStageSetClassicDeviceName");
                }
            }).start();

        }
    }

    public final void setPairingMode(boolean enable) {
        stageQueue.offer(new SetPairingMode(this, enable));
        startPollStageQueue();
    }

    /**
     * Releases the lock and detaches both host listeners, so no packet reaches this manager
     * afterwards.
     */
    public final void destroy() {
        logger.d("LorvevelMmiMgr", "destroy()");
        if (connectionManager != null) {
            connectionManager.releaseLock("LorvevelMMI");
            connectionManager.removeHostStateListener("LorvevelMmiMgr");
            connectionManager.removeHostPacketListener("LorvevelMmiMgr");
        }
        mmiCommands.unregisterListener("LorvevelMmiMgr");
    }

    /**
     * Only registers the listener under generatorId; nothing is sent here.
     */
    public final void sendWithCallback(String generatorId, MmiListener listener) {
        mmiCommands.registerListener(generatorId, listener);
    }

    /**
     * A null partner reports unavailable; any non-null value reports available.
     */
    public final void setPartner(PacketHeader partner) {
        this.partner = partner;
        if (partner != null) {
            mmiCommands.notifyAvailabilityChanged(true);
        } else {
            mmiCommands.notifyAvailabilityChanged(false);
        }
    }

    public final PacketHeader getPartner() {
        return partner;
    }

    public final void setRspTimeout(int timeoutMs) {
        rspTimeoutMs = timeoutMs;
    }

    public final void setStopOnFail(boolean set) {
        stopOnFail = set;
    }

}
