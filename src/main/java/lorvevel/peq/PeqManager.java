/*
 * Runs equalizer operations against a connected host as a queue of stage objects that run one at a
 * time. Each public operation takes queueLock, clears the shared queue held in the PeqData
 * singleton, records a PeqStage label, queues stages and calls startPollStageQueue to start the
 * head. Replies arrive through hostPacketListener, which hands each packet to the running stage
 * and, once that stage completes, starts the next; when the queue drains it releases the host
 * scheduler tag "LorvevelPEQ" and reports the label through CommandCallback. A one-shot response
 * timer, handled by RspTimeoutTask, either lets the stage retry or drops the operation and reports
 * a timeout. Alongside this the class computes filter coefficients per sampling rate through
 * NativePeq, builds save payloads, and splits and rebuilds the length-prefixed record data kept as
 * PEQ path data.
 */
package lorvevel.peq;

import app.eq.stage.GetEqSettingStage;
import app.eq.stage.GetGroupIdxStage;
import app.eq.stage.PeqStageCoefSend;
import app.eq.stage.PeqStageCoefSendRelay;
import app.eq.stage.PeqStageGetAvaDst;
import app.eq.stage.PeqStageHostAudioSaveStatus;
import app.eq.stage.PeqStageHostAudioSaveStatusRelay;
import app.eq.stage.PeqStageLoadUiData;
import app.eq.stage.PeqStageLoadUiDataRelay;
import app.eq.stage.PeqStageLoadUiExtData;
import app.eq.stage.PeqStageLoadUiExtDataRelay;
import app.eq.stage.PeqStageModuleId;
import app.eq.stage.PeqStageSendMap;
import app.eq.stage.PeqStageSendPeq;
import app.eq.stage.PeqStageSendPeqRelay;
import app.eq.stage.PeqStageWithCallback;
import app.eq.stage.PeqStageWithCallbackRelay;
import app.eq.stage.ReadGroupNumStage;
import app.eq.stage.SaveClientPathStage;
import app.eq.stage.SessionStageCommand;
import app.eq.stage.StageCommand;
import app.eq.stage.StageSaveUiExtCommand;
import app.eq.stage.StageSaveUiExtRelayCommand;

import util.ByteUtils;

import host.Connection;
import host.HostPacketListener;
import host.HostScheduler;
import host.HostStateListener;

import com.lorvevel.libNativePeq.NativePeq;
import com.lorvevel.liblogger.LorvevelLogger;

import event.AncEventType;

import link.Transport;

import audio.SampleRate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import lorvevel.peq.model.EqPoint;
import lorvevel.peq.model.EqRecord;
import lorvevel.peq.model.PeqBandSet;
import lorvevel.peq.model.PeqCoefs;
import lorvevel.peq.model.PeqData;
import lorvevel.peq.model.UiExtData;

public class PeqManager {
    /**
     * Keyed by sampling rate. Each value is the number generatePeqCoefs passes to
     * NativePeq.setParam for that rate (44100.0 and 48000.0 by default), and the key set decides
     * which rates get coefficients.
     */
    public Map<SampleRate, Double> samplingRateGains;
    /**
     * Rebuilt on each generatePeqCoefs call. A rate with no enabled points, or any rate not
     * reached after a failed generation, has no entry. genSaveCoefPayload and the send-map stage
     * read this map, so coefficients must be generated before a save is queued.
     */
    public Map<SampleRate, PeqCoefs> coefByRate;
    public Connection hostConnection;
    public LorvevelLogger logger = LorvevelLogger.getInstance();
    /**
     * Owned by startRspTimer and stopRspTimer under timerLock. A new Timer is created on each
     * start and cancelled, which ends its thread, on stop, so at most one is live.
     */
    public Timer rspTimer;
    /**
     * The task scheduled on rspTimer. RspTimeoutTask compares itself with this field so that a
     * firing which was stopped or replaced does nothing.
     */
    public TimerTask rspTimerTask;
    public int peqGroupNum = 0;
    /**
     * Delay in milliseconds before RspTimeoutTask fires. It is read when the timer starts, so a
     * change through setRspTimeout applies from the next start.
     */
    public int rspTimeout = 2000;
    /**
     * Receives the completion, failure and timeout reports. Listeners are added through
     * reportStageError and all of them are dropped by destroy.
     */
    public CommandCallback scheduler;
    /**
     * Holds the stage queue and the running stage (peqData.currentStage). That running stage
     * is separate from currentStage below, which is the PeqStage label of the public operation
     * passed to notifyCompleted and notifyFailed.
     */
    public PeqData peqData;
    /**
     * Read only by the packet handler, after a stage reports a timeout and declines to retry. When
     * set, the operation is abandoned as failed; when clear, the handler goes on to the completion
     * check.
     */
    public boolean error = false;
    /**
     * These match the 5000 and 3000 ms literal waits used with queueLock and timerLock below.
     */
    public final int lockTimeoutMs = 5000;
    public final int shortLockTimeoutMs = 3000;
    /**
     * Guards the stage queue and the running stage across caller threads, the packet listener and
     * the timer thread. Because it is reentrant, locked public methods can call
     * startPollStageQueue, which locks again. Each use first tries without waiting and then waits
     * up to 5 s; if both attempts fail, the body is skipped without any report.
     */
    public ReentrantLock queueLock = new ReentrantLock();
    /**
     * Guards rspTimer and rspTimerTask only. The packet handler and RspTimeoutTask take it through
     * stopRspTimer while already holding queueLock, always in that order.
     */
    public ReentrantLock timerLock = new ReentrantLock();
    public Transport peqConfig;
    public PeqManager.PeqStage currentStage;
    public String deviceModel;
    /**
     * Called for each packet from the host. It returns false only when no stage is running or the
     * running stage is not waiting for a reply. It returns true when it handled the packet, when
     * queueLock could not be had within the wait, and after an exception.
     */
    public HostPacketListener hostPacketListener = new HostPacketListener() {
        @Override
        public boolean onHostPacketReceived(byte[] packet) {
            try {
                if (PeqManager.this.queueLock.tryLock() || PeqManager.this.queueLock.tryLock(5000L, TimeUnit.MILLISECONDS)) {
                    // 取出 Response ID
                    int respId = ByteUtils.bytesToInt(packet[5], packet[4]);

                    // 取出狀態
                    byte status = packet[1];

                    if (PeqManager.this.peqData.currentStage != null) {
                        if (PeqManager.this.peqData.currentStage.isWaitingResp()) {

                            // The checks that follow read the stage's state after it has seen this
                            // reply.
                            PeqManager.this.peqData.currentStage.onResponse(respId, packet, status);

                            // A timed-out stage gets a chance to retry before the error flag is
                            // consulted. Stopping the timer first keeps the old task from acting
                            // while the retry or the abort runs.
                            if (PeqManager.this.peqData.currentStage.isTimedOut()) {
                                PeqManager.this.stopRspTimer();

                                // On a retry, the queue stays as it is and the handler waits for
                                // the next packet.
                                if (PeqManager.this.peqData.currentStage.doRetry()) {
                                    return true;
                                }

                                if (PeqManager.this.error) {
                                    PeqManager.this.logger.e("LorvevelPeqMgr", "gMgrPeqData.mCurrentStage(" + PeqManager.this.peqData.currentStage.getClass().getSimpleName() + ") isError!");
                                    // Only the running stage is cleared, so a later
                                    // startPollStageQueue can start again; stages still queued
                                    // stay in the queue.
                                    PeqManager.this.peqData.currentStage = null;
                                    PeqManager.this.logger.d("LorvevelPeqMgr", "unlockScheduler()");
                                    PeqManager.this.hostConnection.unlockScheduler("LorvevelPEQ");
                                    PeqManager.this.scheduler.notifyFailed(PeqManager.this.currentStage);
                                    return true;
                                }
                            }

                            // The next queued stage starts at once, still under queueLock, so a
                            // reply or a timeout cannot slip in during the hand-over.
                            if (PeqManager.this.peqData.currentStage.isCompleted()) {
                                PeqManager.this.stopRspTimer();
                                PeqManager.this.peqData.currentStage = (app.eq.stage.PeqStage) PeqManager.this.getStageQueue().poll();  // 更新下一個 Stage

                                if (PeqManager.this.peqData.currentStage != null) {
                                    PeqManager.this.peqData.currentStage.start();
                                } else {
                                    PeqManager.this.logger.d("LorvevelPeqMgr", "unlockScheduler()");
                                    PeqManager.this.hostConnection.unlockScheduler("LorvevelPEQ");
                                    PeqManager.this.scheduler.notifyCompleted(PeqManager.this.currentStage);
                                }
                            }
                            return true;
                        } else {
                            PeqManager.this.logger.d("LorvevelPeqMgr", "mIsWaitingResp == false");
                        }
                    }
                    return false;
                }

                return true;
            } catch (Exception e) {
                PeqManager.this.logger.e(e);
                PeqManager.this.scheduler.notifyFailed(PeqManager.this.currentStage);
            } finally {
                // Unlock only if held: when both tryLock calls failed, this thread holds nothing.
                if (PeqManager.this.queueLock.isHeldByCurrentThread()) PeqManager.this.queueLock.unlock();
            }

            return true;
        }

        @Override
        public void onHostScheduleTimeout(HostScheduler.ScheduleEntry entry) {
        }
    };
    /**
     * Only initialization and disconnection do anything; the other callbacks are empty.
     */
    public HostStateListener hostStateListener = new HostStateListener() {
        @Override
        public void onHostConnected() {
        }

        @Override
        public void onHostWaitingConnectable() {
        }

        @Override
        public void onHostInitialized() {
            // Each time the host reports initialization, the connection's event kind is set to H4.
            PeqManager.this.hostConnection.setAncEventKind(AncEventType.AncEventKind.H4);
        }

        @Override
        public void onHostError(int errorCode) {
        }

        @Override
        public void onHostDisconnected() {
            PeqManager.this.logger.d("LorvevelPeqMgr", "onHostDisconnected reopen flag: " + PeqManager.this.hostConnection.needsReopen());
            // Reopens only when the connection asks for it; the stage queue and the timer are not
            // touched here.
            if (PeqManager.this.hostConnection.needsReopen()) {
                PeqManager.this.hostConnection.reopen();
            }

        }
    };
    public String peqName;
    /**
     * Static, so every PeqManager shares these values, and setDeviceModel overwrites the three
     * bases. Record ids from peqRecordBase + peqRecordOffset through +3 mark the four custom
     * slots; with these defaults that is 62048 + 28 = 62076 up to 62079.
     */
    public static int peqIdBaseA = 62003;
    public static int peqIdBaseB = 62004;
    public static int peqRecordBase = 62048;
    public static int peqRecordOffset = 28;

    public PeqManager(String peqName, Connection connection, Transport transport) {
        this.scheduler = new CommandCallback();
        this.peqName = peqName;
        this.initSamplingGains();
        // init runs before getInstance, and the manager keeps that shared instance; the queue and
        // the running stage therefore live in PeqData, not in this object. Both peqData and
        // scheduler are set before the listeners are registered, because the packet handler reads
        // both.
        PeqData.init();
        this.peqData = PeqData.getInstance();
        this.hostConnection = connection;
        // Both listeners are registered under "LorvevelPeqMgr", the same tag destroy() uses to
        // remove them.
        connection.addHostStateListener("LorvevelPeqMgr", this.hostStateListener);
        this.hostConnection.addHostPacketListener("LorvevelPeqMgr", this.hostPacketListener);
        this.peqConfig = transport;
    }

    public final void setPeqGroupNum(int groupNum) {
        this.logger.d("LorvevelPeqMgr", "setPEQGrpNum: " + groupNum);
        this.peqGroupNum = groupNum;
    }

    /**
     * Returns the live queue held by PeqData. Offering to it while a stage is running only appends
     * behind that stage.
     */
    public final Queue<app.eq.stage.PeqStage> getStageQueue() {
        return this.peqData.stageQueue;
    }

    public final Connection getHostConnection() {
        return this.hostConnection;
    }

    public final byte getPeqMode() {
        return this.peqData.peqMode;
    }

    public final void initSamplingGains() {
        // Replaces any map set through setSamplingRateGains. Hashtable rejects null keys and
        // values.
        this.samplingRateGains = new Hashtable();
        this.samplingRateGains.put(SampleRate.R441, 44100.0D);
        this.samplingRateGains.put(SampleRate.R48, 48000.0D);
    }

    public final void setRspTimeout(int timeout) {
        this.rspTimeout = timeout;
    }

    public final void setError(boolean error) {
        this.error = error;
    }

    /**
     * The given map is kept as it is, so later changes to it by the caller alter which rates
     * generatePeqCoefs covers.
     */
    public final void setSamplingRateGains(Map<SampleRate, Double> gains) {
        this.samplingRateGains = gains;
    }

    /**
     * Returns true without changing the value when the rate is already a key. Otherwise it adds
     * the rate while fewer than four are held, and returns false once four are. With the two
     * defaults in place, two more rates fit.
     */
    public final boolean putSamplingRateGain(SampleRate rate, Double gain) {
        Iterator rateIterator = this.samplingRateGains.keySet().iterator();

        while(rateIterator.hasNext()) {
            SampleRate existing = (SampleRate)rateIterator.next();
            if (existing == rate) {
                return true;
            }
        }

        if (this.samplingRateGains.size() < 4) {
            this.samplingRateGains.put(rate, gain);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Uses both synchronized and queueLock. It starts the head of the queue only when no stage is
     * running; if one is still running, newly queued stages wait until the packet handler
     * completes it.
     */
    public final synchronized void startPollStageQueue() {
        this.logger.d("LorvevelPeqMgr", "startPollStagetQueue");

        try {
            if (this.queueLock.tryLock() || this.queueLock.tryLock(5000L, TimeUnit.MILLISECONDS)) {
                if (this.peqData.currentStage == null) {
                    this.peqData.currentStage = (app.eq.stage.PeqStage)this.getStageQueue().poll();
                    // poll returns null on an empty queue, so callers must queue at least one
                    // stage before calling this.
                    this.peqData.currentStage.start();
                } else {
                    this.logger.d("LorvevelPeqMgr", "gMgrPeqData.mCurrentStage = " + this.peqData.currentStage.getSimpleName());
                }
            }
        } catch (Exception e) {
            this.logger.e(e);
            return;
        } finally {
            if (this.queueLock.isHeldByCurrentThread()) this.queueLock.unlock();
        }

    }

    /**
     * Sets the label to null and leaves the running stage as it is, so GetEqSettingStage starts
     * only after any stage already running completes.
     */
    public final void clearStage() {
        try {
            if (this.queueLock.tryLock() || this.queueLock.tryLock(5000L, TimeUnit.MILLISECONDS)) {
                if (this.getStageQueue() != null) {
                    this.peqData.clearStageQueue();
                }

                this.currentStage = null;
                this.getStageQueue().offer(new GetEqSettingStage(this));
                this.startPollStageQueue();
            }
        } catch (Exception e) {
            this.logger.e(e);
        } finally {
            if (this.queueLock.isHeldByCurrentThread()) this.queueLock.unlock();
        }

    }

    /**
     * Stores the UI-data index and payload in PeqData, then appends stages without clearing the
     * queue or starting it; the caller does both. Relay stages, queued for CLIENT and DUAL, go
     * before local stages, queued for AGENT and DUAL, so in a DUAL save the relay stages run
     * first.
     */
    public final void queueUiData(int peqIndex, PeqBandSet bandSet, PeqManager.DeviceRole2 role) {
        this.peqData.setUiDataIndex(peqIndex);
        this.peqData.setUiDataPayload(this.genSaveUiDataPayload(bandSet));
        if (role != DeviceRole2.AGENT) {
            this.getStageQueue().offer(new PeqStageGetAvaDst(this));
            this.getStageQueue().offer(new PeqStageWithCallbackRelay(this, PeqStageWithCallback.SaveKind.SaveUiData));
            this.getStageQueue().offer(new PeqStageSendPeqRelay(this));
        }

        if (role != DeviceRole2.CLIENT) {
            this.getStageQueue().offer(new PeqStageWithCallback(this, PeqStageWithCallback.SaveKind.SaveUiData));
            this.getStageQueue().offer(new PeqStageSendPeq(this));
        }

    }

    /**
     * Must follow generatePeqCoefs, because the payload is built from coefByRate. The queued order
     * is: group count and index, coefficient save, PEQ path and audio path saves, then audio save
     * status. Within each step the relay stages (role other than AGENT) come before the local
     * stages (role other than CLIENT).
     */
    public final void queueSaveCoef(int peqIndex, PeqManager.DeviceRole2 role) {
        this.peqData.setCoefIndex(peqIndex);
        this.peqData.saveCoefPayload = this.genSaveCoefPayload();
        this.getStageQueue().offer(new ReadGroupNumStage(this));
        this.getStageQueue().offer(new GetGroupIdxStage(this));
        DeviceRole2 agent = DeviceRole2.AGENT;
        if (role != agent) {
            this.getStageQueue().offer(new PeqStageGetAvaDst(this));
            this.getStageQueue().offer(new PeqStageWithCallbackRelay(this, PeqStageWithCallback.SaveKind.SaveCoef));
            this.getStageQueue().offer(new PeqStageCoefSendRelay(this));
        }

        DeviceRole2 client = DeviceRole2.CLIENT;
        if (role != client) {
            this.getStageQueue().offer(new PeqStageWithCallback(this, PeqStageWithCallback.SaveKind.SaveCoef));
            this.getStageQueue().offer(new PeqStageCoefSend(this));
        }

        if (role != agent) {
            this.getStageQueue().offer(new PeqStageWithCallbackRelay(this, PeqStageWithCallback.SaveKind.SavePeqPath));
            this.getStageQueue().offer(new SessionStageCommand(this));
            this.getStageQueue().offer(new PeqStageWithCallbackRelay(this, PeqStageWithCallback.SaveKind.SaveAudioPath));
        }

        if (role != client) {
            this.getStageQueue().offer(new PeqStageWithCallback(this, PeqStageWithCallback.SaveKind.SavePeqPath));
            this.getStageQueue().offer(new SaveClientPathStage(this));
            this.getStageQueue().offer(new PeqStageWithCallback(this, PeqStageWithCallback.SaveKind.SaveAudioPath));
        }

        if (role != agent) {
            this.getStageQueue().offer(new PeqStageHostAudioSaveStatusRelay(this));
        }

        if (role != client) {
            this.getStageQueue().offer(new PeqStageHostAudioSaveStatus(this));
        }

    }

    /**
     * Follows the same pattern as queueUiData: the index and payload are stored first, then relay
     * stages for non-AGENT roles are queued ahead of local stages for non-CLIENT roles. Nothing is
     * cleared or started here.
     */
    public final void queueUiExtData(int peqIndex, UiExtData extData, PeqManager.DeviceRole2 role) {
        this.peqData.setUiExtDataIndex(peqIndex);
        this.peqData.setUiExtDataPayload(this.genSaveUiExtDataPayload(extData));
        if (role != DeviceRole2.AGENT) {
            this.getStageQueue().offer(new PeqStageGetAvaDst(this));
            this.getStageQueue().offer(new PeqStageWithCallbackRelay(this, PeqStageWithCallback.SaveKind.SaveUiExtData));
            this.getStageQueue().offer(new StageSaveUiExtRelayCommand(this));
        }

        if (role != DeviceRole2.CLIENT) {
            this.getStageQueue().offer(new PeqStageWithCallback(this, PeqStageWithCallback.SaveKind.SaveUiExtData));
            this.getStageQueue().offer(new StageSaveUiExtCommand(this));
        }

    }

    /**
     * Registers the listener with the callback under tag. From then on it hears completions,
     * failures and timeouts until destroy removes all listeners.
     */
    public final void reportStageError(String tag, PeqResponseCallback listener) {
        this.scheduler.addListener(tag, listener);
    }

    /**
     * Stops the timer, releases the host scheduler tag, removes both host listeners by the tag
     * used at registration, and then drops all callback listeners. The queue and the running stage
     * in PeqData are left untouched.
     */
    public final void destroy() {
        this.logger.d("LorvevelPeqMgr", "destroy()");

        try {
            this.stopRspTimer();
            if (this.hostConnection != null) {
                this.hostConnection.unlockScheduler("LorvevelPEQ");
                this.hostConnection.removeHostStateListener("LorvevelPeqMgr");
                this.hostConnection.removeHostPacketListener("LorvevelPeqMgr");
            }

            this.scheduler.removeAllListeners();
        } catch (Exception e) {
            this.logger.e(e);
        }

    }

    /**
     * Accepts indexes 0 to 4 and returns true for each of them, even when queueLock could not be
     * had; only an out-of-range index returns false. The same index selects both the UI data and
     * the extension data, which are loaded one after the other.
     */
    public final boolean loadUiData(int peqIndex, PeqManager.DeviceRole2 role) {
        boolean result = true;
        if (peqIndex >= 0 && peqIndex <= 4) {
            try {
                if (this.queueLock.tryLock() || this.queueLock.tryLock(5000L, TimeUnit.MILLISECONDS)) {
                    this.currentStage = PeqStage.LoadUiData;
                    this.peqData.setUiDataIndex(peqIndex);
                    this.peqData.setUiExtDataIndex(peqIndex);
                    this.peqData.clearStageQueue();
                    // CLIENT loads through the relay stages; AGENT and DUAL load locally only.
                    if (role != DeviceRole2.CLIENT) {
                        this.getStageQueue().offer(new PeqStageLoadUiData(this, this.peqData.getUiDataKey()));
                        this.getStageQueue().offer(new PeqStageLoadUiExtData(this, this.peqData.getUiExtDataKey()));
                    } else {
                        this.getStageQueue().offer(new PeqStageLoadUiDataRelay(this, this.peqData.getUiDataKey()));
                        this.getStageQueue().offer(new PeqStageLoadUiExtDataRelay(this, this.peqData.getUiExtDataKey()));
                    }

                    this.startPollStageQueue();
                }
            } catch (Exception e) {
                this.logger.e(e);
            } finally {
                if (this.queueLock.isHeldByCurrentThread()) this.queueLock.unlock();
            }

            return result;
        } else {
            this.logger.e("LorvevelPeqMgr", "input 1~4");
            return false;
        }
    }

    /**
     * The index range here is 0 to 3. Coefficients are generated first; if that fails, nothing is
     * queued, the failure is reported and false is returned. The method returns true only when
     * stages were queued and polling started.
     */
    public final boolean updateAndSave(int peqIndex, PeqBandSet bandSet, UiExtData extData, PeqManager.DeviceRole2 role, boolean save, byte groupIdx) {
        boolean result = false;
        if (peqIndex >= 0 && peqIndex <= 3) {
            try {
                if (this.queueLock.tryLock() || this.queueLock.tryLock(5000L, TimeUnit.MILLISECONDS)) {
                    this.currentStage = PeqStage.UpdateAndSave;
                    if (this.generatePeqCoefs(bandSet)) {
                        this.peqData.clearStageQueue();
                        // The send-map stage is queued first in every case, so it runs whether or
                        // not save is set.
                        this.getStageQueue().offer(new PeqStageSendMap(this, this.coefByRate));
                        if (save) {
                            this.queueUiData(peqIndex, bandSet, role);
                            if (extData != null) {
                                this.queueUiExtData(peqIndex, extData, role);
                            }

                            this.queueSaveCoef(peqIndex, role);
                            // The group count and index are queued again here, even though
                            // queueSaveCoef queued the same pair at its start. The group index
                            // command and the module id read then close the sequence.
                            this.getStageQueue().offer(new ReadGroupNumStage(this));
                            this.getStageQueue().offer(new GetGroupIdxStage(this));
                            this.getStageQueue().offer(new StageCommand(this, groupIdx));
                            this.getStageQueue().offer(new PeqStageModuleId(this));
                        }

                        this.startPollStageQueue();
                        result = true;
                    } else {
                        this.logger.d("LorvevelPeqMgr", "failed to generate PEQ coef");
                        this.scheduler.notifyFailed(this.currentStage);
                    }
                }
            } catch (Exception e) {
                this.logger.e(e);
                this.scheduler.notifyFailed(this.currentStage);
            } finally {
                if (this.queueLock.isHeldByCurrentThread()) this.queueLock.unlock();
            }

            return result;
        } else {
            this.logger.d("LorvevelPeqMgr", "peqIndex should be 0~3");
            return false;
        }
    }

    /**
     * peqIndex is 1-based here: slot peqIndex - 1 of both the record list and the current path
     * data is overwritten with the same slot from the default path data. When no default data
     * exists, nothing is queued, nothing is reported and false is returned.
     */
    public final boolean resetPeqSetting(int peqIndex, PeqManager.DeviceRole2 role) {
        boolean result = false;

        try {
            if (this.queueLock.tryLock() || this.queueLock.tryLock(5000L, TimeUnit.MILLISECONDS)) {
                this.currentStage = PeqStage.ResetPEQSetting;
                if (this.getStageQueue() != null) {
                    this.peqData.clearStageQueue();
                }

                byte[] defaultData = this.peqData.getDefaultPeqPathData();

                if (defaultData != null && defaultData.length != 0) {
                    LinkedList<EqRecord> defaultRecords = new LinkedList<>();
                    LinkedList<byte[]> currentChunks = new LinkedList<>();
                    LinkedList<byte[]> defaultChunks = new LinkedList<>();
                    // Path data layout: a two-byte record count, then for each record a two-byte
                    // length field L at the start of a chunk that spans L * 4 + 2 bytes. The
                    // record id sits 4 bytes past the chunk start.
                    int recordCount = ByteUtils.bytesToInt(defaultData[1], defaultData[0]);
                    int pos = 2;
                    int start = 2;

                    // split the default path data into records and their raw chunks
                    for (int n = 0; n < recordCount; ++n) {
                        EqRecord record = new EqRecord();
                        int recordLen = ByteUtils.bytesToInt(defaultData[pos + 1], defaultData[pos]);
                        byte[] eqInfo = new byte[2];
                        eqInfo[0] = defaultData[pos + 4 + 1];
                        eqInfo[1] = defaultData[pos + 4];
                        int recordId = ByteUtils.bytesToInt(eqInfo[0], eqInfo[1]);

                        // Ids peqRecordBase + peqRecordOffset through +3 are the custom slots,
                        // with ruleIdx 0 to 3 and catID 101 to 104. Any other id gets a catID
                        // equal to its 1-based position. With the default bases, for example, id
                        // 62078 gives ruleIdx 2 and catID 103.
                        if (recordId != peqRecordBase + peqRecordOffset && recordId != peqRecordBase + peqRecordOffset + 1 && recordId != peqRecordBase + peqRecordOffset + 2 && recordId != peqRecordBase + peqRecordOffset + 3) {
                            record.custom = false;
                            record.ruleIdx = 0;
                            record.recordId = recordId;
                            record.catID = defaultRecords.size() + 1;
                        } else {
                            record.custom = true;
                            record.ruleIdx = recordId - peqRecordBase - peqRecordOffset;
                            record.recordId = recordId;
                            record.catID = record.ruleIdx + 101;
                        }

                        // Example: L = 3 advances pos by 14, and the chunk copied is those 14
                        // bytes, including the length field.
                        pos += recordLen * 4 + 2;
                        byte[] chunk = new byte[pos - start];
                        System.arraycopy(defaultData, start, chunk, 0, chunk.length);
                        defaultChunks.add(chunk);
                        defaultRecords.add(record);
                        start = pos;
                    }

                    // The current path data is split into chunks by the same length rule. Only its
                    // chunks are needed, because the record list already sits in PeqData.
                    byte[] currentData = this.peqData.getPeqPathData();
                    int currentCount = ByteUtils.bytesToInt(currentData[1], currentData[0]);
                    pos = 2;
                    start = 2;

                    for (int n = 0; n < currentCount; ++n) {
                        pos += ByteUtils.bytesToInt(currentData[pos + 1], currentData[pos]) * 4 + 2;
                        byte[] chunk = new byte[pos - start];
                        System.arraycopy(currentData, start, chunk, 0, chunk.length);
                        currentChunks.add(chunk);
                        start = pos;
                    }

                    // peqIndex 1 maps to slot 0. The record list from PeqData and the current
                    // chunks must both contain this slot.
                    int recordPos = peqIndex - 1;
                    LinkedList<EqRecord> records = this.peqData.getRecordList();
                    records.set(recordPos, defaultRecords.get(recordPos));
                    this.peqData.setRecordList(records);
                    currentChunks.set(recordPos, defaultChunks.get(recordPos));

                    // The rebuilt data is the 2-byte header plus all chunks. Only byte 0 is
                    // written, holding the low 8 bits of the count; byte 1 stays 0.
                    int totalLen = 2;
                    for (byte[] chunk : currentChunks) {
                        totalLen += chunk.length;
                    }

                    byte[] newPathData = new byte[totalLen];
                    newPathData[0] = (byte)currentChunks.size();
                    int offset = 2;

                    for (byte[] chunk : currentChunks) {
                        System.arraycopy(chunk, 0, newPathData, offset, chunk.length);
                        offset += chunk.length;
                    }

                    // The rebuilt data is stored and applied before any queued stage starts.
                    this.peqData.setPeqPathData(newPathData);
                    this.peqData.applyPeqPathData();
                    // Here local stages come before relay stages, the reverse of the save helpers.
                    // The group reads and the group index command follow, using peqIndex as the
                    // index.
                    if (role != DeviceRole2.CLIENT) {
                        this.getStageQueue().offer(new PeqStageWithCallback(this, PeqStageWithCallback.SaveKind.SavePeqPath));
                        this.getStageQueue().offer(new SaveClientPathStage(this));
                    }

                    if (role != DeviceRole2.AGENT) {
                        this.getStageQueue().offer(new PeqStageGetAvaDst(this));
                        this.getStageQueue().offer(new PeqStageWithCallbackRelay(this, PeqStageWithCallback.SaveKind.SavePeqPath));
                        this.getStageQueue().offer(new SessionStageCommand(this));
                    }

                    this.getStageQueue().offer(new ReadGroupNumStage(this));
                    this.getStageQueue().offer(new GetGroupIdxStage(this));
                    this.getStageQueue().offer(new StageCommand(this, (byte)peqIndex));
                    this.startPollStageQueue();
                    result = true;
                }
            }
        } catch (Exception e) {
            this.logger.e(e);
            this.scheduler.notifyFailed(this.currentStage);
        } finally {
            if (this.queueLock.isHeldByCurrentThread()) this.queueLock.unlock();
        }

        return result;
    }

    /**
     * Accepts 0 to 3 and loads only the extension data, through the relay stage for CLIENT and
     * locally for other roles. Out-of-range input is logged and nothing else happens; no callback
     * is fired.
     */
    public final void readUiExtData(int peqNvOffset, PeqManager.DeviceRole2 role) {
        if (peqNvOffset >= 0 && peqNvOffset <= 3) {
            try {
                if (this.queueLock.tryLock() || this.queueLock.tryLock(5000L, TimeUnit.MILLISECONDS)) {
                    this.currentStage = PeqStage.ReadUiExtData;
                    this.peqData.clearStageQueue();
                    this.peqData.setUiExtDataIndex(peqNvOffset);
                    if (role != DeviceRole2.CLIENT) {
                        this.getStageQueue().offer(new PeqStageLoadUiExtData(this, this.peqData.getUiExtDataKey(), false));
                    } else {
                        this.getStageQueue().offer(new PeqStageLoadUiExtDataRelay(this, this.peqData.getUiExtDataKey(), false));
                    }

                    this.startPollStageQueue();
                }
            } catch (Exception e) {
                this.logger.e(e);
            } finally {
                if (this.queueLock.isHeldByCurrentThread()) this.queueLock.unlock();
            }

        } else {
            this.logger.d("LorvevelPeqMgr", "peqNvOffset should be 0~3");
        }
    }

    /**
     * Clears the queue and queues the extension-data save for the role. queueUiExtData sets the
     * same index again and builds the payload from extData.
     */
    public final void updateUiExtData(int peqNvOffset, UiExtData extData, PeqManager.DeviceRole2 role) {
        if (peqNvOffset >= 0 && peqNvOffset <= 3) {
            try {
                if (this.queueLock.tryLock() || this.queueLock.tryLock(5000L, TimeUnit.MILLISECONDS)) {
                    this.currentStage = PeqStage.UpdateUiExtData;
                    this.peqData.clearStageQueue();
                    this.peqData.setUiExtDataIndex(peqNvOffset);
                    this.queueUiExtData(peqNvOffset, extData, role);
                    this.startPollStageQueue();
                }
            } catch (Exception e) {
                this.logger.e(e);
            } finally {
                if (this.queueLock.isHeldByCurrentThread()) this.queueLock.unlock();
            }

        } else {
            this.logger.d("LorvevelPeqMgr", "peqNvOffset should be 0~3");
        }
    }

    /**
     * Cancels any armed timer first, so starting twice leaves only the newer task armed. The new
     * task fires once, after rspTimeout ms (2000 by default). If timerLock cannot be had within 3
     * s, no timer is started.
     */
    public final void startRspTimer() {
        this.logger.d("LorvevelPeqMgr", "startRspTimer()");

        try {
            if (this.timerLock.tryLock() || this.timerLock.tryLock(3000L, TimeUnit.MILLISECONDS)) {
                this.stopRspTimer();
                this.rspTimer = new Timer();
                this.rspTimerTask = new PeqManager.RspTimeoutTask();
                this.rspTimer.schedule(this.rspTimerTask, this.rspTimeout);
            }
        } catch (Exception e) {
            this.logger.e(e);
            return;
        } finally {
            if (this.timerLock.isHeldByCurrentThread()) this.timerLock.unlock();
        }

    }

    /**
     * With nothing armed, this only logs. Setting rspTimerTask to null is what makes a task that
     * already fired and is waiting on queueLock return without acting.
     */
    public final void stopRspTimer() {
        this.logger.d("LorvevelPeqMgr", "stopRspTimer()");

        try {
            if (this.timerLock.tryLock() || this.timerLock.tryLock(3000L, TimeUnit.MILLISECONDS)) {
                if (this.rspTimer != null) {
                    this.rspTimer.cancel();
                    this.rspTimer = null;
                }

                if (this.rspTimerTask != null) {
                    this.rspTimerTask.cancel();
                    this.rspTimerTask = null;
                }
            }
        } catch (Exception e) {
            this.logger.e(e);
            return;
        } finally {
            if (this.timerLock.isHeldByCurrentThread()) this.timerLock.unlock();
        }

    }

    /**
     * Reads the group count, group index and module id again, under the GetEqSetting label.
     */
    public final void updateGroup() {
        this.logger.d("LorvevelPeqMgr", "updateGroupFlow");

        try {
            if (this.queueLock.tryLock() || this.queueLock.tryLock(5000L, TimeUnit.MILLISECONDS)) {
                this.currentStage = PeqStage.GetEqSetting;
                this.peqData.clearStageQueue();
                this.getStageQueue().offer(new ReadGroupNumStage(this));
                this.getStageQueue().offer(new GetGroupIdxStage(this));
                this.getStageQueue().offer(new PeqStageModuleId(this));
                this.startPollStageQueue();
            }
        } catch (Exception e) {
            this.logger.e(e);
        } finally {
            if (this.queueLock.isHeldByCurrentThread()) this.queueLock.unlock();
        }

    }

    /**
     * Queues the group index command, then a module id read.
     */
    public final void sendSetPeqGroupIdx(byte groupIdx) {
        try {
            if (this.queueLock.tryLock() || this.queueLock.tryLock(5000L, TimeUnit.MILLISECONDS)) {
                this.currentStage = PeqStage.SetPEQGroupIdx;
                this.peqData.clearStageQueue();
                this.getStageQueue().offer(new StageCommand(this, groupIdx));
                this.getStageQueue().offer(new PeqStageModuleId(this));
                this.startPollStageQueue();
            }
        } catch (Exception e) {
            this.logger.e(e);
        } finally {
            if (this.queueLock.isHeldByCurrentThread()) this.queueLock.unlock();
        }

    }

    /**
     * Stores no data itself: it saves whatever PEQ path data PeqData holds, with local stages
     * first for non-CLIENT roles and relay stages next for non-AGENT roles, and then sends
     * groupIdx. It returns false only when queueLock cannot be had or an exception occurs.
     */
    public final boolean queueReplaceSetting(PeqManager.DeviceRole2 role, byte groupIdx) {
        boolean result = false;

        try {
            if (this.queueLock.tryLock() || this.queueLock.tryLock(5000L, TimeUnit.MILLISECONDS)) {
                this.peqData.clearStageQueue();
                this.currentStage = PeqStage.ReplacePEQSetting;
                if (role != DeviceRole2.CLIENT) {
                    this.getStageQueue().offer(new PeqStageWithCallback(this, PeqStageWithCallback.SaveKind.SavePeqPath));
                    this.getStageQueue().offer(new SaveClientPathStage(this));
                }

                if (role != DeviceRole2.AGENT) {
                    this.getStageQueue().offer(new PeqStageGetAvaDst(this));
                    this.getStageQueue().offer(new PeqStageWithCallbackRelay(this, PeqStageWithCallback.SaveKind.SavePeqPath));
                    this.getStageQueue().offer(new SessionStageCommand(this));
                }

                this.getStageQueue().offer(new StageCommand(this, groupIdx));
                this.startPollStageQueue();
                result = true;
            }
        } catch (Exception e) {
            this.logger.e(e);
            this.scheduler.notifyFailed(this.currentStage);
        } finally {
            if (this.queueLock.isHeldByCurrentThread()) this.queueLock.unlock();
        }

        return result;
    }

    /**
     * Splits the path data into chunks, copies the record and chunk at the source position over
     * the target position, then removes the source position, so the list ends one entry shorter.
     * Positions from getRecordPosition are treated as 1-based. For example, [A, B, C] with source
     * 3 and target 1 becomes [C, B]. The result is stored, and then queueReplaceSetting runs for
     * DUAL with toId as the group index.
     */
    public final boolean swapPeqRecords(int fromId, int toId) {
        try {
            byte[] pathData = this.peqData.getPeqPathData();
            if (pathData == null || pathData.length == 0) {
                return false;
            }

            LinkedList<byte[]> chunks = new LinkedList<>();
            int recordCount = ByteUtils.bytesToInt(pathData[1], pathData[0]);
            int pos = 2;

            for (int n = 0; n < recordCount; ++n) {
                int start = pos;
                pos += ByteUtils.bytesToInt(pathData[pos + 1], pathData[pos]) * 4 + 2;
                byte[] chunk = new byte[pos - start];
                System.arraycopy(pathData, start, chunk, 0, chunk.length);
                chunks.add(chunk);
            }

            int targetPos = this.peqData.getRecordPosition(toId) - 1;
            int sourcePos = this.peqData.getRecordPosition(fromId) - 1;
            LinkedList<EqRecord> records = this.peqData.getRecordList();
            records.set(targetPos, records.get(sourcePos));
            chunks.set(targetPos, chunks.get(sourcePos));
            // The removal comes after the copy, so when the source lies before the target the
            // copied entry shifts one slot down: [A, B, C] with source 1 and target 3 gives [B,
            // A].
            records.remove(sourcePos);
            chunks.remove(sourcePos);

            int totalLen = 2;
            for (byte[] chunk : chunks) {
                totalLen += chunk.length;
            }

            byte[] newPathData = new byte[totalLen];
            // As in resetPeqSetting, only the low byte of the count is written.
            newPathData[0] = (byte)chunks.size();
            int offset = 2;

            for (byte[] chunk : chunks) {
                System.arraycopy(chunk, 0, newPathData, offset, chunk.length);
                offset += chunk.length;
            }

            this.peqData.setRecordList(records);
            this.peqData.setPeqPathData(newPathData);
            // The result of queueReplaceSetting is not checked; true is returned once the data is
            // stored.
            this.queueReplaceSetting(PeqManager.DeviceRole2.DUAL, (byte)toId);
            return true;
        } catch (Exception e) {
            this.logger.e(e);
            this.scheduler.notifyFailed(this.currentStage);
            return false;
        }
    }

    /**
     * For each rate key, loads the enabled points into NativePeq slot 0, generates coefficients
     * and stores them in a fresh coefByRate. It returns false as soon as generation fails for a
     * rate, leaving the rates already done in the map. Otherwise it returns true, even when no
     * point was enabled and the map is empty.
     */
    public final boolean generatePeqCoefs(PeqBandSet bandSet) {
        this.coefByRate = new HashMap();
        Iterator rateIterator = this.samplingRateGains.keySet().iterator();

        while (rateIterator.hasNext()) {
            SampleRate rate = (SampleRate) rateIterator.next();
            List points = bandSet.getPoints();

            ArrayList enablePoints = new ArrayList();
            for (Object item : points) {
                EqPoint point = (EqPoint) item;
                if (point.isEnabled() == true) {
                    enablePoints.add(point);
                }
            }

            // Slot 0 is reconfigured for each rate, using that rate's map value and the
            // enabled-point count; the remaining arguments are fixed.
            NativePeq.setParam(0, (Double) this.samplingRateGains.get(rate), enablePoints.size(), 1, 0, 0);
            int pointIndex = 0;
            for (Object item : enablePoints) {
                EqPoint point = (EqPoint) item;
                if (point.isEnabled() == true) {
                    byte type = point.getType();
                    double freq = point.getFreq();
                    double gain = point.getGain();
                    float bw = point.getBandwidth();
                    double q = point.getQ();
                    this.logger.d("LorvevelPeqMgr", "setPeqPoint type: " + type);
                    this.logger.d("LorvevelPeqMgr", "setPeqPoint freq: " + freq);
                    this.logger.d("LorvevelPeqMgr", "setPeqPoint gain: " + gain);
                    this.logger.d("LorvevelPeqMgr", "setPeqPoint bw: " + (double) bw);
                    this.logger.d("LorvevelPeqMgr", "setPeqPoint q: " + q);
                    // Types 0 and 1 both go to setXpfPoint and differ only in the last argument (2
                    // and 1). Types 2, 3 and 4 use setPeqPoint, setLsfPoint and setHsfPoint with
                    // q. The bandwidth is logged but never passed. Any other type sets nothing,
                    // yet still advances pointIndex.
                    if (type == 0) {
                        NativePeq.setXpfPoint(0, pointIndex, freq, gain, 2);
                    } else if (type == 1) {
                        NativePeq.setXpfPoint(0, pointIndex, freq, gain, 1);
                    } else if (type == 2) {
                        NativePeq.setPeqPoint(0, pointIndex, freq, gain, q);
                    } else if (type == 3) {
                        NativePeq.setLsfPoint(0, pointIndex, freq, gain, q);
                    } else if (type == 4) {
                        NativePeq.setHsfPoint(0, pointIndex, freq, gain, q);
                    }
                    pointIndex++;
                }
            }
            // With no enabled points, the rate is skipped and gets no entry in coefByRate.
            if (pointIndex > 0) {
                this.logger.d("LorvevelPeqMgr", "sampling rate: " + rate.toString());
                int generateCofeRetCode = NativePeq.generateCofe(0);
                this.logger.d("LorvevelPeqMgr", "generateCofe returnCode: " + generateCofeRetCode);
                if (generateCofeRetCode != 0) {
                    return false;
                }

                // Rescaling follows generation and its return code is only logged. The count and
                // the shorts read afterwards go into the PeqCoefs for this rate.
                int changeRescaleCofeRetCode = NativePeq.changeRescaleCofe(0, bandSet.getRescaleParam());
                this.logger.d("LorvevelPeqMgr", "changeRescaleCofe returnCode: " + changeRescaleCofeRetCode);

                short cofeCount = (short) NativePeq.getCofeCount(0);
                this.logger.d("LorvevelPeqMgr", "getCofeCount: " + cofeCount);
                short[] cofeParam = NativePeq.getCofeParam(0);
                this.logger.d("LorvevelPeqMgr", "getCofeParam(shorts): " + ByteUtils.shortsToString(cofeParam));
                byte[] cofeBytes = ByteUtils.shortsToBytes(cofeParam);
                this.logger.d("LorvevelPeqMgr", "getCofeParam(bytes): " + ByteUtils.bytesToHex(cofeBytes));
                PeqCoefs coefs = new PeqCoefs(rate.getValue(), cofeCount, cofeBytes);
                this.coefByRate.put(rate, coefs);
            }
        }
        return true;
    }

    /**
     * Returns a fresh array holding the same bytes as bandSet.toBytes(), built through a boxed
     * list; the log line shows the payload in hex.
     */
    public final byte[] genSaveUiDataPayload(PeqBandSet bandSet) {
        ArrayList payloadList = new ArrayList();

        byte[] bandBytes = bandSet.toBytes();
        for (byte b : bandBytes) {
            payloadList.add(b);
        }

        byte[] payload = new byte[payloadList.size()];

        for(int i = 0; i < payloadList.size(); ++i) {
            payload[i] = (Byte) payloadList.get(i);
        }

        this.logger.d("LorvevelPeqMgr", "genSaveUiDataPayload payload: " + ByteUtils.bytesToHex(payload));
        return payload;
    }

    /**
     * Produces the same byte-for-byte copy as genSaveUiDataPayload, here for the extension data.
     */
    public final byte[] genSaveUiExtDataPayload(UiExtData extData) {
        ArrayList payloadList = new ArrayList();
        byte[] extensionBytes = extData.toBytes();
        for (byte b: extensionBytes) {
            payloadList.add(b);
        }

        extensionBytes = new byte[payloadList.size()];

        for(int i = 0; i < payloadList.size(); ++i) {
            extensionBytes[i] = (Byte) payloadList.get(i);
        }

        this.logger.d("LorvevelPeqMgr", "genSaveUiExtDataPayload payload: " + ByteUtils.bytesToHex(extensionBytes));
        return extensionBytes;
    }

    /**
     * Layout: the rate count as a two-byte short from ByteUtils.shortToBytes, two zero bytes, then
     * each PeqCoefs.toBytes block. With two rates, the 4-byte header is followed by two blocks.
     * The blocks follow the HashMap's iteration order, which is not tied to any order of rates.
     */
    public final byte[] genSaveCoefPayload() {
        ArrayList payloadList = new ArrayList();
        byte[] coefSizeBytes = ByteUtils.shortToBytes((short) this.coefByRate.size());

        byte[] reservedBytes = { 0, 0 };

        byte[] coefBytes;
        for (byte sizeByte : coefSizeBytes) {
            payloadList.add(sizeByte);
        }

        for (byte reservedByte : reservedBytes) {
            payloadList.add(reservedByte);
        }

        Iterator itr = this.coefByRate.values().iterator();

        while (itr.hasNext()) {
            coefBytes = ((PeqCoefs) itr.next()).toBytes();
            for (byte coefByte : coefBytes) {
                payloadList.add(coefByte);
            }
        }

        coefBytes = new byte[payloadList.size()];

        for (int i = 0; i < payloadList.size(); ++i) {
            coefBytes[i] = (Byte) payloadList.get(i);
        }

        this.logger.d("LorvevelPeqMgr", "genSaveCoefPayload payload: " + ByteUtils.bytesToHex(coefBytes));

        return coefBytes;
    }

    /**
     * Switches the static id bases for every PeqManager. The seven listed models, compared without
     * case, use 58369, 58370 and 58384, and any other model restores the defaults. peqRecordOffset
     * stays 28, so the custom ids become 58412 to 58415. deviceModel must not be null, since
     * equalsIgnoreCase is called on it.
     */
    public final void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
        if (deviceModel.equalsIgnoreCase("AB158x") ||
            this.deviceModel.equalsIgnoreCase("AB157x") ||
            this.deviceModel.equalsIgnoreCase("AB1568_V3") ||
            this.deviceModel.equalsIgnoreCase("AB1565_DUAL_V3") ||
            this.deviceModel.equalsIgnoreCase("AB1568_DUAL_V3") ||
            this.deviceModel.equalsIgnoreCase("AB158x_DUAL") ||
            this.deviceModel.equalsIgnoreCase("AB157x_DUAL")) {
            peqIdBaseA = 58369;
            peqIdBaseB = 58370;
            peqRecordBase = 58384;
        } else {
            peqIdBaseA = 62003;
            peqIdBaseB = 62004;
            peqRecordBase = 62048;
        }
    }

    /**
     * Rebuilds the record list from the stored path data, using the same layout and custom-id rule
     * as resetPeqSetting, and returns how many records are not custom. Null or empty data returns
     * 0 and leaves the list as it was. For example, three records with ids X, base + 28 + 1 and Y
     * give catIDs 1, 102 and 3 and a return value of 2.
     */
    public final int parseRecords() {
        int defaultCount = 0;
        byte[] pathData = this.peqData.getPeqPathData();

        if (pathData == null || pathData.length == 0) {
            return 0;
        }

        LinkedList<EqRecord> linkedList = new LinkedList<>();
        byte[] eqInfo = {pathData[1], pathData[0]};
        int recordCount = ByteUtils.bytesToInt(eqInfo[0], eqInfo[1]);
        int eqRecordLen = 0;
        int eqRecordLenPos = 2;

        for(int recordIdx = 0; recordIdx < recordCount; ++recordIdx) {
            EqRecord record = new EqRecord();
            eqRecordLen = ByteUtils.bytesToInt(pathData[eqRecordLenPos + 1], pathData[eqRecordLenPos]);
            // the record id follows the length field at offset 4
            eqInfo = new byte[2];
            eqInfo[0] = pathData[eqRecordLenPos + 4 + 1];
            eqInfo[1] = pathData[eqRecordLenPos + 4];

            int expectedCatId;
            if (ByteUtils.bytesToInt(eqInfo[0], eqInfo[1]) != peqRecordBase + peqRecordOffset &&
                ByteUtils.bytesToInt(eqInfo[0], eqInfo[1]) != peqRecordBase + peqRecordOffset + 1 &&
                ByteUtils.bytesToInt(eqInfo[0], eqInfo[1]) != peqRecordBase + peqRecordOffset + 2 &&
                ByteUtils.bytesToInt(eqInfo[0], eqInfo[1]) != peqRecordBase + peqRecordOffset + 3) {
                ++defaultCount;
                record.custom = false;
                record.ruleIdx = 0;
                record.recordId = ByteUtils.bytesToInt(eqInfo[0], eqInfo[1]);
                expectedCatId = linkedList.size() + 1;
            } else {
                record.custom = true;
                record.ruleIdx = ByteUtils.bytesToInt(eqInfo[0], eqInfo[1]) - peqRecordBase - peqRecordOffset;
                record.recordId = ByteUtils.bytesToInt(eqInfo[0], eqInfo[1]);
                expectedCatId = record.ruleIdx + 100 + 1;
            }

            record.catID = expectedCatId;
            eqRecordLenPos += eqRecordLen * 4 + 2;
            linkedList.add(record);
            this.logger.d("LorvevelPeqMgr", "eqRecordList add record.catID=" + record.catID);
        }

        this.peqData.setRecordList(linkedList);
        return defaultCount;
    }

    /** Rebuilds the record list from the path data read last. */
    public final int refreshPeqData() {
        return this.parseRecords();
    }

    /** The running group index, as the last get-module-index answer gave it. */
    public final int getRunningPeqIndex() {
        return this.peqData.moduleId;
    }

    /** Moves the record of a category to a group index (1-based), as swapPeqRecords does. */
    public final boolean replacePeqSetting(int categoryId, int groupIdx) {
        return this.swapPeqRecords(categoryId, groupIdx);
    }

    /**
     * Selects which stages are queued: AGENT gets local stages only, CLIENT gets relay stages
     * only, and DUAL gets both. The checks are written as != AGENT for relay stages and != CLIENT
     * for local stages.
     */
    public static enum DeviceRole2 {
        AGENT,
        CLIENT,
        DUAL;
    }

    /**
     * Runs on the Timer thread and takes queueLock, so a timeout cannot overlap the handling of a
     * packet.
     */
    public class RspTimeoutTask extends TimerTask {
        @Override
        public final void run() {
            PeqManager.this.logger.d("LorvevelPeqMgr", "RspTimeoutTask()");

            try {
                if (PeqManager.this.queueLock.tryLock() || PeqManager.this.queueLock.tryLock(5000L, TimeUnit.MILLISECONDS)) {
                    // A task that was stopped or replaced while waiting for the lock does nothing.
                    if (PeqManager.this.rspTimerTask != this) {
                        return;
                    }
                    PeqManager.this.stopRspTimer();
                    // A timeout with no running stage only releases the host scheduler.
                    if (PeqManager.this.peqData.currentStage == null) {
                        PeqManager.this.hostConnection.unlockScheduler("LorvevelPEQ");
                        return;
                    }

                    // When the stage declines to retry, the whole operation is dropped: the label,
                    // the running stage and the queue are cleared and the scheduler is released.
                    // The timeout is reported with the stage's simple name, not the operation
                    // label.
                    if (!PeqManager.this.peqData.currentStage.doRetry()) {
                        String stageName = PeqManager.this.peqData.currentStage.getSimpleName();
                        PeqManager.this.logger.d("LorvevelPeqMgr", stageName + ": RspTimeoutTask");
                        PeqManager.this.currentStage = null;
                        PeqManager.this.peqData.currentStage = null;
                        PeqManager.this.peqData.clearStageQueue();
                        PeqManager.this.hostConnection.unlockScheduler("LorvevelPEQ");
                        PeqManager.this.scheduler.notifyTimeout(stageName);
                    }
                }
            } catch (Exception e) {
                PeqManager.this.logger.e(e);
            } finally {
                if (PeqManager.this.queueLock.isHeldByCurrentThread()) PeqManager.this.queueLock.unlock();
            }

        }
    }

    /**
     * Operation labels stored in currentStage and passed to the callback. They are separate from
     * the stage classes in app.eq.stage.
     */
    public static enum PeqStage {
        RealTimeUpdate,
        SaveCoef,
        SaveUiData,
        LoadUiData,
        GetPEQGroupNum,
        GetPEQGroupIdx,
        SetPEQGroupIdx,
        UpdateAndSave,
        ResetPEQSetting,
        ReplacePEQSetting,
        ReadUiExtData,
        UpdateUiExtData,
        GetEqSetting,
        CheckLDAC;
    }
}
