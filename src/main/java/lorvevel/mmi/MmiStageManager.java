/*
 * Runs a serial queue of command stages over one host connection: enqueue methods add a stage and
 * call startNextStage, which runs the queue head only when no stage is current. Incoming packets
 * reach onHostPacketReceived, which first offers them to the share-mode, app-notify and
 * partner-notify handlers. If the current stage is waiting and the packet matches, that stage gets
 * the packet, and the manager then advances to the next queued stage, keeps the stage for a retry,
 * or stops the whole queue. A one-shot response timer guarded by rspLock runs RspTimeoutTask when
 * no matching reply arrives in time. currentStage is changed under stageLock by startNextStage,
 * the packet callback, host initialization and the timer task, and outcomes are reported through
 * listenerMgr.
 */
package lorvevel.mmi;

import util.ByteUtils;

import host.Connection;
import host.HostPacketListener;
import host.HostScheduler;
import host.HostStateListener;

import com.lorvevel.liblogger.LorvevelLogger;

import event.AncEventType;

import app.role.Role;

import link.Transport;

import mmi.stage2.GetAudioFeatureCapabilityStage;
import mmi.stage2.GetKeyMapRelayStage;
import mmi.stage2.GetKeyMapStage;
import mmi.stage2.GetLeAudioBisStateRelayStage;
import mmi.stage2.GetLeAudioBisStateStage;
import mmi.stage2.GetNvkeyInfoRelayStage;
import mmi.stage2.GetNvkeyInfoStage;
import mmi.stage2.LeAudioBroadcastCodeRelayStage;
import mmi.stage2.MmiStage;
import mmi.stage2.MmiStage2;
import mmi.stage2.PlayLeAudioBisSubGroupRelayStage;
import mmi.stage2.PlayLeAudioBisSubGroupStage;
import mmi.stage2.ReadAddressNameRelayStage;
import mmi.stage2.ReadAddressNameStage;
import mmi.stage2.ReloadNvRelayStage;
import mmi.stage2.ReloadNvStage;
import mmi.stage2.ResetLeAudioBisRelayStage;
import mmi.stage2.ResetLeAudioBisStage;
import mmi.stage2.ResumeDspRelayStage;
import mmi.stage2.ResumeDspStage;
import mmi.stage2.ScanBroadcastSourceBisRelayStage;
import mmi.stage2.ScanBroadcastSourceBisStage;
import mmi.stage2.SelectLeAudioBroadcastSourceRelayStage;
import mmi.stage2.SelectLeAudioBroadcastSourceStage;
import mmi.stage2.SetKeyMapRelayStage;
import mmi.stage2.SetKeyMapStage;
import mmi.stage2.SetLeAudioBroadcastCodeStage;
import mmi.stage2.SetNvkeyInfoRelayStage;
import mmi.stage2.SetNvkeyInfoStage;
import mmi.stage2.SetPeerKeyMapRelayStage;
import mmi.stage2.SetPeerKeyMapStage;
import mmi.stage2.StopLeAudioBisRelayStage;
import mmi.stage2.StopLeAudioBisStage;
import mmi.stage2.SuspendDspRelayStage;
import mmi.stage2.SuspendDspStage;

import protocol.packet.PacketHeader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The constructor registers one state listener and one packet listener on the connection, and
 * destroy removes both again under the same key.
 */
public class MmiStageManager {

    /**
     * Serves as the log tag and as the key for registering and removing the host listeners, so the
     * constructor and destroy must both use it.
     */
    private static final String MMI_STAGE_MANAGER_FEATURENAME = "AirohaMmiMgr158x";

    /**
     * Static and shared by every instance; it seeds rspTimeoutMs and is written back to it after a
     * response timeout or a stop-on-fail.
     */
    public static int defaultTimeout = 2000;

    /**
     * Read only when startRspTimer schedules a task, so a change affects the next timer, not one
     * already pending.
     */
    public int rspTimeoutMs = MmiStageManager.defaultTimeout;

    /**
     * Global override: when true, any failed response that the stage does not retry stops the
     * queue, whatever the stage's own isStopWhenFail says.
     */
    public boolean stopOnFail = false;

    public String name;
    public Connection host;
    public Transport settings;

    /**
     * The stage whose response is awaited; null means idle, which is the only state in which
     * startNextStage takes the queue head.
     */
    public MmiStage currentStage;
    /**
     * A concurrent queue, so the enqueue methods can offer stages without holding stageLock.
     */
    public Queue<MmiStage> stageQueue;

    /**
     * Every user first tries a non-blocking tryLock, then waits up to stageLockTimeoutMs; if both
     * fail, that work is skipped.
     */
    public ReentrantLock stageLock;
    public final int stageLockTimeoutMs = 5000;

    public LorvevelLogger logger;

    /**
     * Written by handlePartnerNotify on each matching notify, and null when the latest list had no
     * entry with major 0x05.
     */
    public PacketHeader partner;

    /**
     * setShareEnabled also copies this value into the static MmiStage2.DEFAULT_FLAG.
     */
    public boolean shareEnabled = false;

    //General Listener manager for outer process
    public MmiListenerMgr listenerMgr;

    /**
     * Each start creates a new Timer; stopRspTimer cancels it and sets it to null.
     */
    public Timer rspTimer;
    public TimerTask rspTimerTask;
    public final int rspLockTimeoutMs = 3000;
    /**
     * Separate from stageLock, so the timer can be started or stopped from code that already holds
     * stageLock or from code that holds no lock.
     */
    public ReentrantLock rspLock;


    /**
     * The listener fields are initialised before this body runs, so the objects registered below
     * already exist.
     */
    public MmiStageManager(String name, Connection host, Transport settings) {
        this.stageLock = new ReentrantLock();
        this.rspLock = new ReentrantLock();
        this.stageQueue = new ConcurrentLinkedQueue<MmiStage>();
        this.logger = LorvevelLogger.getInstance();
        this.listenerMgr  = new MmiListenerMgr();

        this.name = name;
        this.host = host;
        this.host.addHostStateListener(MMI_STAGE_MANAGER_FEATURENAME, hostListener);
        this.host.addHostPacketListener(MMI_STAGE_MANAGER_FEATURENAME, packetLister);
        this.settings = settings;

    }

    public HostStateListener hostListener = new HostStateListener() {
        @Override
        public void onHostConnected() { }

        @Override
        public void onHostError(int error) {}

        @Override
        public void onHostWaitingConnectable() {}

        @Override
        public void onHostInitialized() {
            MmiStageManager.this.host.setKind(AncEventType.AncEventKind.H4);

            try {
                // Non-blocking attempt first, then a timed wait of up to 5000 ms; if neither
                // succeeds, the queue is left as it was.
                if(MmiStageManager.this.stageLock.tryLock() ||
                        MmiStageManager.this.stageLock.tryLock(stageLockTimeoutMs, TimeUnit.MILLISECONDS)) {
                    // clear stage queue
                    MmiStageManager.this.stageQueue.clear();
                    // After re-initialization no stage is current, so the next startNextStage call
                    // starts from a fresh queue.
                    MmiStageManager.this.currentStage = null;
                }
            } catch (Exception e) {
                logger.e(e);
            } finally {
                // Unlocking only when held matters because a failed tryLock leaves the lock
                // unowned, and unlock would then throw IllegalMonitorStateException.
                if (MmiStageManager.this.stageLock.isHeldByCurrentThread()) MmiStageManager.this.stageLock.unlock();
            }

        }

        @Override
        public void onHostDisconnected() {
            logger.d(MMI_STAGE_MANAGER_FEATURENAME, "onHostDisconnected reopen flag: " + MmiStageManager.this.host.getReopenFlag());
            // Stopping the timer keeps RspTimeoutTask from running for a stage whose link has
            // gone.
            stopRspTimer();
            if(MmiStageManager.this.host.getReopenFlag()) {
                MmiStageManager.this.host.reopen();
            }
        }
    };

    public HostPacketListener packetLister = new HostPacketListener() {
        @Override
        public void onHostScheduleTimeout(HostScheduler.ScheduleEntry scheduleEntry) {}

        @Override
        public boolean onHostPacketReceived(byte[] buffer) {
            logger.d(MMI_STAGE_MANAGER_FEATURENAME, "onHostPacketReceived");

            try {
                // If stageLock cannot be had within 5000 ms, the packet is reported as handled and
                // is not checked any further.
                if(!stageLock.tryLock() && !stageLock.tryLock(stageLockTimeoutMs, TimeUnit.MILLISECONDS)) return true;

                // Bytes 5 and 4 form the race id that the handlers and the current stage match on,
                // and byte 1 is the packet type.
                int racdId = ByteUtils.bytesToInt(buffer[5], buffer[4]);
                byte racePacketID = buffer[1];

                // Share-mode and app notifies end processing here; handlePartnerNotify's result is
                // ignored, so a partner list packet is still checked against the current stage.
                if (handleShareMode(racdId, buffer, racePacketID))
                    return true;

                // check if app broadcast notify event
                if (handleAppNotify(racdId, buffer, racePacketID))
                    return true;

                //check common notify event
                handlePartnerNotify(racdId, buffer, racePacketID);



                //check command response event
                if (currentStage != null) {
                    if (currentStage.isWaitingResp()) {
                        logger.d(MMI_STAGE_MANAGER_FEATURENAME, "packet: " + ByteUtils.toHexString(buffer));

                        // Only a matching response stops the timer; unrelated packets leave it
                        // running for the stage.
                        if(currentStage.isExpectedResp(racdId, racePacketID, buffer)) {
                            stopRspTimer();
                            currentStage.handleResp(racdId, buffer, racePacketID);

                            // Success notifies listeners and falls through to the next stage; a
                            // retry returns early and keeps this stage current; a failure without
                            // a stop flag also falls through to the next stage.
                            if(currentStage.isRespStatusSuccess()) {
                                //Notify this stage has been done
                                listenerMgr.notifyRespSuccess(currentStage.getSimpleName());
                            } else if (currentStage.doRetry()) {
                                //if retry, keep waiting for response
                                return true;
                            } else if (stopOnFail || currentStage.isStopWhenFail()) {
                                logger.d(MMI_STAGE_MANAGER_FEATURENAME, "stop when fail");
                                // Restores the default so a timeout set for this stage does not
                                // carry over to later stages.
                                setRspTimeout(defaultTimeout);
                                // The name is read before currentStage is nulled, because
                                // listeners are notified afterwards.
                                String simpleStageName = currentStage.getSimpleName();

                                // clear stage queue
                                clearStageQueue();

                                //stage release property
                                currentStage.isFinished();
                                currentStage = null;

                                // Once the queue stops, the hold on the host is released.
                                host.release("AirohaMMI158x");
                                logger.d(MMI_STAGE_MANAGER_FEATURENAME, "gLorvevelMmiListenerMgr.onStopped()");
                                listenerMgr.notifyStopped(simpleStageName);
                                return true;
                            }
                            // Reached after success or after a failure that neither retries nor
                            // stops; the next stage runs on this packet thread while stageLock is
                            // still held.
                            currentStage = stageQueue.poll();

                            if (currentStage != null) {
                                logger.d(MMI_STAGE_MANAGER_FEATURENAME, "mCurrentStage = " + currentStage.getSimpleName());
                                currentStage.run();
                            } else {
                                //No next stage to start
                                logger.d(MMI_STAGE_MANAGER_FEATURENAME, "mCurrentStage == null");
                                // The queue is drained, so the host is released until new stages
                                // are queued.
                                host.release("AirohaMMI158x");
                            }
                            return true;
                        } else {
                            logger.d(MMI_STAGE_MANAGER_FEATURENAME, "not the expected race ID or Type");
                        }
                    } else {
                        logger.d(MMI_STAGE_MANAGER_FEATURENAME, "mIsWaitingResp == false");
                    }
                }

            } catch (Exception e) {
                logger.e(e);
                return true;
            } finally {
                if (stageLock.isHeldByCurrentThread()) stageLock.unlock();
            }
            // Returning false means neither a handler nor the current stage took the packet, for
            // example when no stage is waiting or the response did not match.
            return false;
        }
    };

    /**
     * Stops the timer first so no timeout fires after teardown, then releases the host and
     * unregisters both listeners under the key used by the constructor.
     */
    public final void destroy() {
        logger.d(MMI_STAGE_MANAGER_FEATURENAME, "destroy()");

        try {
            // close timer
            stopRspTimer();

            if (host != null) {
                host.release("AirohaMMI158x");
                host.removeHostStateListener(MMI_STAGE_MANAGER_FEATURENAME);
                host.removeHostPacketListener(MMI_STAGE_MANAGER_FEATURENAME);
            }

            // clear listener
            listenerMgr.clearListener();
        } catch(Exception e) {
            logger.e(e);
        }
    }

    //Timer method start
    public final void startRspTimer() {
        logger.d(MMI_STAGE_MANAGER_FEATURENAME, "startRspTimer()");
        try {
            if(rspLock.tryLock() || rspLock.tryLock(rspLockTimeoutMs, TimeUnit.MILLISECONDS)) {
                // stopRspTimer takes rspLock again, which a ReentrantLock allows for the owning
                // thread, and cancels any earlier timer so at most one is pending.
                stopRspTimer();

                rspTimer = new Timer();
                rspTimerTask = new RspTimeoutTask();
                // A one-shot delay; with the default, RspTimeoutTask runs 2000 ms after this call
                // unless a matching response stops it first.
                rspTimer.schedule(rspTimerTask, rspTimeoutMs);
                logger.d(MMI_STAGE_MANAGER_FEATURENAME, "Rsp Timer started with timeout(ms): " + rspTimeoutMs);
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (rspLock.isHeldByCurrentThread()) rspLock.unlock();
        }
    }

    /**
     * Cancels both the Timer and its task; setting rspTimerTask to null also makes a task that is
     * already running fail its identity check in RspTimeoutTask and do nothing.
     */
    public final void stopRspTimer() {
        logger.d(MMI_STAGE_MANAGER_FEATURENAME, "stopRspTimer()");
        try {
            if(rspLock.tryLock() || rspLock.tryLock(rspLockTimeoutMs, TimeUnit.MILLISECONDS)) {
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
            if (rspLock.isHeldByCurrentThread()) rspLock.unlock();
        }

    }

    /**
     * Runs on the Timer's thread when no matching response arrived in time, and settles the
     * current stage under stageLock.
     */
    public class RspTimeoutTask extends TimerTask {
        @Override
        public final void run() {
            logger.d(MMI_STAGE_MANAGER_FEATURENAME, "RspTimeoutTask()");

            // set timeout as default value
            setRspTimeout(defaultTimeout);
            // The timeout is reset before the lock is tried, so it goes back to the default even
            // when stageLock cannot be obtained and the rest is skipped.
            try {
                if(stageLock.tryLock() || stageLock.tryLock(stageLockTimeoutMs, TimeUnit.MILLISECONDS)) {
                    // A task that was stopped or replaced while waiting for the lock does nothing.
                    if (rspTimerTask != this) {
                        return;
                    }
                    // Releases the Timer whose thread is running this task, so a later
                    // startRspTimer creates a new one.
                    stopRspTimer();

                    // With no stage waiting, the timeout only releases the host.
                    if(currentStage == null) {
                        currentStage = null;
                        host.release("AirohaMMI158x");
                        return;
                    }

                    String simpleStageName = currentStage.getSimpleName();
                    logger.d(MMI_STAGE_MANAGER_FEATURENAME, simpleStageName + ": RspTimeoutTask");
                    // When doRetry returns true, the stage stays current and the queue is kept;
                    // what happens next is left to the stage.
                    if (!currentStage.doRetry()) {
                        // clear stage queue
                        clearStageQueue();

                        // Read before currentStage is nulled; the queue has already been cleared
                        // in both outcomes below.
                        boolean isStageStopWhenFail = currentStage.isStopWhenFail();
                        currentStage = null;

                        host.release("AirohaMMI158x");
                        // Listeners get notifyStopped with the stage name when stopping was
                        // requested, and notifyResponseTimeout without a name otherwise.
                        if (isStageStopWhenFail || stopOnFail) {
                            logger.d(MMI_STAGE_MANAGER_FEATURENAME, "doRetry() return false, stop");
                            logger.d(MMI_STAGE_MANAGER_FEATURENAME, "gLorvevelMmiListenerMgr.onStopped()");
                            listenerMgr.notifyStopped(simpleStageName);
                        } else {
                            logger.d(MMI_STAGE_MANAGER_FEATURENAME, "gLorvevelMmiListenerMgr.onResponseTimeout()");
                            listenerMgr.notifyResponseTimeout();
                        }
                    }

                }
            } catch (Exception e) {
                logger.e(e);
            } finally {
                if (stageLock.isHeldByCurrentThread()) stageLock.unlock();
            }
        }
    }
    //Timer method end

    //publish method start
    public final void enqueueRawPacket(Role role, byte[] packet) {
        // PARTNER gets the relay variant of the broadcast code stage; any other role gets the
        // direct variant.
        if (role == Role.PARTNER) {
            stageQueue.offer(new LeAudioBroadcastCodeRelayStage(this, packet));
        } else {
            stageQueue.offer(new SetLeAudioBroadcastCodeStage(this, packet));
        }
        startNextStage();
    }

    /**
     * Agent stages are queued before partner stages, and each stage starts only after the one
     * before it has finished.
     */
    public final void enqueueSetupStages(boolean isAgent, boolean isPartner) {
        if (isAgent) {
            stageQueue.offer(new SetKeyMapStage(this));

            stageQueue.offer(new SetPeerKeyMapStage(this));

            // reload nv
            final short mLorvevelNvId = (short) -3370;
            stageQueue.offer(new ReloadNvStage(this, mLorvevelNvId));
        }
        if (isPartner) {
            stageQueue.offer(new SetKeyMapRelayStage(this));

            stageQueue.offer(new SetPeerKeyMapRelayStage(this));

            // reload nv
            final short mLorvevelNvId = (short) -3370;
            // The relay reload uses the same NV id as the agent reload above.
            stageQueue.offer(new ReloadNvRelayStage(this, mLorvevelNvId));
        }

        startNextStage();
    }

    public final void enqueueCloseStages(Role role) {
        if (role == Role.PARTNER) {
            stageQueue.offer(new GetLeAudioBisStateRelayStage(this));
        } else {
            stageQueue.offer(new GetLeAudioBisStateStage(this));
        }
        startNextStage();
    }

    /**
     * AGENT queues only the direct read and PARTNER only the relay read; any other role queues
     * both, the direct one first.
     */
    public final void enqueueRoleStages(Role role) {
        if (role != Role.PARTNER) {
            stageQueue.offer(new ReadAddressNameStage(this));
        }
        if (role != Role.AGENT) {
            stageQueue.offer(new ReadAddressNameRelayStage(this));
        }
        startNextStage();
    }

    /**
     * Queues one key map read for each side that is set; with both flags false nothing is added
     * before startNextStage is called.
     */
    public final void enqueueFinishStages(boolean isAgent, boolean isPartner) {
        if (isAgent) {
            stageQueue.offer(new GetKeyMapStage(this));
        }
        if (isPartner) {
            stageQueue.offer(new GetKeyMapRelayStage(this));
        }

        startNextStage();
    }

    /**
     * Recognises two notify kinds by packet type and race id and forwards them to listeners; any
     * other packet returns false and goes on to the other checks.
     */
    public final boolean handleAppNotify(int raceId, byte[] packet, int packetType) {
        if (packet.length >= 9 && packet[1] == (byte) 0x5C && raceId == 0x2C82) {
            // Get app common notify for status update from device.
            logger.d(MMI_STAGE_MANAGER_FEATURENAME, "Get app common notify for status update from device.");
            logger.d(MMI_STAGE_MANAGER_FEATURENAME, "notify packet = " + ByteUtils.toHexString(packet));

            // Byte 7 is the high byte and byte 6 the low byte; for example, bytes 0x03 and 0x01
            // give 0x0103 = 259, reported to listeners as 459.
            int moduleId = ((packet[7] & 0xFF) << 8) + (packet[6] & 0xFF);

            logger.d(MMI_STAGE_MANAGER_FEATURENAME, "notifyUpdateDeviceStatus: module id = " + moduleId + ", status code = " + packet[8]);
            // module ids are reported with an offset of 200
            listenerMgr.notifyValues(moduleId + 200, packet[8]);

            return true;
        }
        else if (
                // Get app le audio notify for data update from device.
                packet[1] == (byte) 0x5D &&
                (raceId == 0x2200 || raceId == 0x2201 || raceId == 0x2202 || raceId == 0x2203 || raceId == 0x2209)) // race id
        {
            logger.d(MMI_STAGE_MANAGER_FEATURENAME, "Get app le audio notify for data update from device.");
            logger.d(MMI_STAGE_MANAGER_FEATURENAME, "notify packet = " + ByteUtils.toHexString(packet));

            logger.d(MMI_STAGE_MANAGER_FEATURENAME, "notifyUpdateDeviceStatus: raceId = " + ByteUtils.byteToHex(packet[5]) + ByteUtils.byteToHex(packet[4]));

            // The whole packet is passed on with its race id, so listeners decode the payload
            // themselves.
            listenerMgr.notifyObject(raceId, packet);
            return true;
        }
        return false;
    }

    /**
     * Only packet types 0x5B or 0x5D with race id 0x0D00 match; a match always returns true, even
     * when no partner entry is found.
     */
    public final boolean handlePartnerNotify(int raceId, byte[] packet, int packetType) {
        if ((packetType != 0x5B && packetType != 0x5D) || raceId != 0x0D00)
            return false;
        List<PacketHeader> deviceList = new ArrayList<>();
        int offset = 6;

        // Reads (major, minor) byte pairs from offset 6; for an 11-byte packet the pairs at 6 and
        // 8 are read and the odd last byte is ignored.
        while (offset < packet.length - 1) {
            PacketHeader device = new PacketHeader();
            device.major = packet[offset];
            device.minor = packet[offset + 1];
            deviceList.add(device);

            offset += 2;
        }
        PacketHeader channel = null;
        for (PacketHeader device : deviceList) {
            // The first entry with major 0x05 wins; later ones are not looked at.
            if (device.major == 0x05) {
                channel = device;
                break;
            }
        }

        logger.d(MMI_STAGE_MANAGER_FEATURENAME, (channel == null) ? "partner not existing" : "partner found");
        // Overwrites the stored partner each time, including with null when no entry was found.
        setPartner(channel);
        return true;
    }

    public final void enqueueStatusQuery(Role role) {
        if (role == Role.PARTNER) {
            stageQueue.offer(new StopLeAudioBisRelayStage(this));
        } else {
            stageQueue.offer(new StopLeAudioBisStage(this));
        }
        startNextStage();
    }

    /**
     * Matches only type 0x5A, race id 0x0901, at least 9 bytes and the word 0x000C in bytes 7 and
     * 6; any match returns true, even when no mode is reported.
     */
    public final boolean handleShareMode(int raceId, byte[] packet, int packetType) {

        if (packetType != 0x5A)
            return false;

        if(raceId != 0x0901)
            return false;

        if(packet.length < 9)
            return false;

        int actualRaceId = (ByteUtils.bytesToWord(packet[7],packet[6]));
        if ( actualRaceId != 0x000C)
            return false;

        logger.d(MMI_STAGE_MANAGER_FEATURENAME, "isDeviceShareModeNotify");

        final int MODE_BYTE_INDEX = 9;

        final int status = packet[8];

        // The mode is reported only for status 0x00 and a tenth byte; for example, a 9-byte packet
        // with status 0 is consumed without a notify.
        if (status == 0x00 && packet.length > MODE_BYTE_INDEX){
            byte modeValue = packet[MODE_BYTE_INDEX];
            listenerMgr.notifyShareMode(modeValue);
        }
        return true;


    }

    /**
     * PARTNER gets the relay source selection; any other role gets the direct one, with the same
     * data, channel and index.
     */
    public final void enqueueDataStage(Role role, byte[] data, byte channel, byte packetIndex) {
        if (role == Role.PARTNER) {
            stageQueue.offer(new SelectLeAudioBroadcastSourceRelayStage(this, data, channel, packetIndex));
        } else {
            stageQueue.offer(new SelectLeAudioBroadcastSourceStage(this, data, channel, packetIndex));
        }
        startNextStage();
    }

    public final void registerListener(String tagName, MmiListener listener) {
        listenerMgr.addListener(tagName, listener);
    }

    /**
     * Takes effect at the next startRspTimer; an expired timer or a stop-on-fail sets it back to
     * defaultTimeout.
     */
    public final void setRspTimeout(int ms) {
        rspTimeoutMs = ms;
    }

    public final void setStopOnFail(boolean stopOnFail) {
        this.stopOnFail = stopOnFail;
    }

    public final void setShareEnabled(boolean enabled) {
        shareEnabled = enabled;
        // DEFAULT_FLAG is static, so this changes it for every user of MmiStage2, not only for
        // this manager.
        MmiStage2.DEFAULT_FLAG = enabled;
    }

    public final void enqueueSyncStages(Role role) {
        if (role == Role.PARTNER) {
            stageQueue.offer(new ResetLeAudioBisRelayStage(this));
        } else {
            stageQueue.offer(new ResetLeAudioBisStage(this));
        }
        startNextStage();
    }


    /**
     * Uses the same monitor as startNextStage, but does not take stageLock.
     */
    public final synchronized void clearStageQueue() {
        Collection queue = stageQueue;
        if(queue != null)
            queue.clear();
    }

    /**
     * The check here is on AGENT: only AGENT gets the direct stage, and any other role gets the
     * relay one.
     */
    public final void enqueueResetStages(Role role) {
        if (role == Role.AGENT) {
            stageQueue.offer(new ResumeDspStage(this));
        } else {
            stageQueue.offer(new ResumeDspRelayStage(this));
        }
        startNextStage();
    }

    public final void enqueueByteStage(Role role, byte pIndex) {
        if (role == Role.PARTNER) {
            stageQueue.offer(new PlayLeAudioBisSubGroupRelayStage(this, pIndex));
        } else {
            stageQueue.offer(new PlayLeAudioBisSubGroupStage(this, pIndex));
        }
        startNextStage();
    }

    public final void enqueueShortPacket(Role role, short data, byte[] payloadPacket) {
        if (role == Role.AGENT) {
            stageQueue.offer(new SetNvkeyInfoStage(this, data, payloadPacket));
        } else {
            stageQueue.offer(new SetNvkeyInfoRelayStage(this, data, payloadPacket));
        }
        startNextStage();
    }

    public final void enqueueShortStage(Role role, short data) {
        if (role == Role.AGENT) {
            stageQueue.offer(new GetNvkeyInfoStage(this, data));
        } else {
            stageQueue.offer(new GetNvkeyInfoRelayStage(this, data));
        }
        startNextStage();
    }

    /**
     * synchronized orders callers on this object, and stageLock keeps them apart from the packet
     * callback and the timer task; a stage queued while another is current waits until the packet
     * handler polls it.
     */
    public final synchronized void startNextStage() {
        logger.d(MMI_STAGE_MANAGER_FEATURENAME, "startPollStageQueue");
        try {
            if(stageLock.tryLock() ||
                    stageLock.tryLock(stageLockTimeoutMs, TimeUnit.MILLISECONDS)) {
                if (currentStage == null) {
                    currentStage = stageQueue.poll();
                    currentStage.run();
                } else {
                    logger.d(MMI_STAGE_MANAGER_FEATURENAME, "mCurrentStage is " + currentStage.getSimpleName());
                }
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (stageLock.isHeldByCurrentThread()) stageLock.unlock();
        }
    }

    /**
     * Only AGENT gets the direct suspend stage; any other role gets the relay one.
     */
    public final void enqueueInfoQuery(Role role) {
        if (role == Role.AGENT) {
            stageQueue.offer(new SuspendDspStage(this));
        } else {
            stageQueue.offer(new SuspendDspRelayStage(this));
        }
        startNextStage();
    }

    /**
     * The index is cut to a byte, so 300 becomes 44 and 200 becomes -56.
     */
    public final void enqueueIntStage(Role role, int pIndex) {
        if (role == Role.PARTNER) {
            stageQueue.offer(new ScanBroadcastSourceBisRelayStage(this, (byte) pIndex));
        } else {
            stageQueue.offer(new ScanBroadcastSourceBisStage(this, (byte) pIndex));
        }
        startNextStage();
    }

    /**
     * Queues the capability query behind whatever is already queued, and starts it at once only
     * when no stage is current.
     */
    public final void enqueueInitStage() {
        stageQueue.offer(new GetAudioFeatureCapabilityStage(this));
        startNextStage();
    }

    public final Connection getHost() {
        return this.host;
    }

    public final PacketHeader getPartner() {
        return this.partner;
    }

    public final void setPartner(PacketHeader mPartner) {
        this.partner = mPartner;
    }

    // The device controls' names for the stages above.
    public final void setGestureStatus(boolean isAgent, boolean isPartner) { enqueueSetupStages(isAgent, isPartner); }
    /**
     * Alias for enqueueFinishStages.
     */
    public final void queryGestureStatus(boolean isAgent, boolean isPartner) { enqueueFinishStages(isAgent, isPartner); }
    /**
     * Alias for enqueueCloseStages.
     */
    public final void queryLeAudioBisState(Role role) { enqueueCloseStages(role); }
    /**
     * Alias for enqueueRawPacket with the code as the packet.
     */
    public final void setLeAudioBroadcastCode(Role role, byte[] code) { enqueueRawPacket(role, code); }
    /**
     * The int NV id is cut to a short, so 65535 becomes -1 and 65537 becomes 1 before the short
     * overload runs.
     */
    public final void enqueueShortPacket(Role role, int nvId, byte[] payload) { enqueueShortPacket(role, (short) nvId, payload); }

}
