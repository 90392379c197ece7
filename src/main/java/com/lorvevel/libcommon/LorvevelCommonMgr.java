package com.lorvevel.libcommon;

import com.lorvevel.libcommon.stage.CommonStageGetDeviceRole;
import com.lorvevel.libcommon.stage.CommonStageGetDeviceType;
import com.lorvevel.libcommon.stage.CommonStageGetNvdmVersion;
import com.lorvevel.libcommon.stage.CommonStageReadChipName;
import com.lorvevel.libcommon.stage.ILorvevelCommonStage;
import com.lorvevel.liblogger.LorvevelLogger;

import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReentrantLock;

import host.Connection;
import host.HostPacketListener;
import host.HostScheduler;
import host.HostStateListener;
import link.Transport;
import util.ByteUtils;

/**
 * Runs the device-info reads (chip name, NVDM version, device type, role) one stage at a time, as
 * the settings managers run theirs: the next stage starts when the current one has its reply, a
 * failed stage is retried and then, with stop-when-fail, stops the queue.
 */
public class LorvevelCommonMgr {
    public static final String TAG = "LorvevelCommonMgr";
    /** NV key of the device-type record: type at data byte 0, AWS mode at data byte 39. */
    public static final short DEVICE_TYPE_NV_KEY = (short) 0xF200;
    public static int defaultTimeoutMs = 2000;

    public LorvevelLogger logger = LorvevelLogger.getInstance();
    public LorvevelCommonListenerMgr gLorvevelCommonListenerMgr = new LorvevelCommonListenerMgr();
    public final ReentrantLock stageLock = new ReentrantLock();
    public final Queue<ILorvevelCommonStage> stageQueue = new ConcurrentLinkedQueue<>();
    public ILorvevelCommonStage currentStage;
    public Timer rspTimer;
    public int rspTimeoutMs = defaultTimeoutMs;
    public boolean stopWhenFail = false;
    public String chipType;
    public final String address;
    public final Connection host;
    public final Transport transport;

    public HostPacketListener packetListener = new HostPacketListener() {
        @Override
        public boolean onHostPacketReceived(byte[] packet) {
            stageLock.lock();
            try {
                ILorvevelCommonStage stage = currentStage;
                if (stage == null || !stage.isWaitingResp()) {
                    return false;
                }
                int raceId = ByteUtils.bytesToU16(packet[5], packet[4]);
                int type = packet[1];
                if (!stage.isExpectedResp(raceId, type, packet)) {
                    return false;
                }
                stopRspTimer();
                stage.handleResp(raceId, packet, type);
                if (stage.isRespStatusSuccess()) {
                    gLorvevelCommonListenerMgr.notifyRespSuccess(stage.getSimpleName());
                } else if (stage.doRetry()) {
                    return true;
                } else if (stopWhenFail || stage.isStopWhenFail()) {
                    logger.d(TAG, "stop when fail: " + stage.getErrorReason());
                    stop(stage);
                    gLorvevelCommonListenerMgr.notifyStopped(stage.getSimpleName());
                    return true;
                }
                startNext();
                return true;
            } finally {
                stageLock.unlock();
            }
        }

        @Override
        public void onHostScheduleTimeout(HostScheduler.ScheduleEntry entry) {
        }
    };

    public HostStateListener stateListener = new HostStateListener() {
        @Override
        public void onHostConnected() {
        }

        @Override
        public void onHostDisconnected() {
            stopRspTimer();
        }

        @Override
        public void onHostError(int error) {
        }

        @Override
        public void onHostInitialized() {
            stageLock.lock();
            try {
                stageQueue.clear();
                currentStage = null;
            } finally {
                stageLock.unlock();
            }
        }

        @Override
        public void onHostWaitingConnectable() {
        }
    };

    public LorvevelCommonMgr(String address, Connection host, Transport transport) {
        this.address = address;
        this.host = host;
        this.transport = transport;
        host.addHostStateListener(TAG, stateListener);
        host.addHostPacketListener(TAG, packetListener);
    }

    public final Connection getHost() {
        return host;
    }

    public final void addListener(String tag, LorvevelCommonListener listener) {
        gLorvevelCommonListenerMgr.addListener(tag, listener);
    }

    public final void setMgrStopWhenFail(boolean stopWhenFail) {
        this.stopWhenFail = stopWhenFail;
    }

    public final void setChipType(String chipType) {
        this.chipType = chipType;
    }

    public final void readChipName() {
        enqueue(new CommonStageReadChipName(this));
    }

    public final void getNvdmVersion() {
        enqueue(new CommonStageGetNvdmVersion(this));
    }

    public final void getDeviceType() {
        logger.d(TAG, "getDeviceType, chip type: " + chipType);
        enqueue(new CommonStageGetDeviceType(this, DEVICE_TYPE_NV_KEY));
    }

    public final void getDeviceRole() {
        enqueue(new CommonStageGetDeviceRole(this));
    }

    public final void destroy() {
        stopRspTimer();
        host.release("LorvevelCommon");
        host.removeHostStateListener(TAG);
        host.removeHostPacketListener(TAG);
        gLorvevelCommonListenerMgr.clearListeners();
    }

    private void enqueue(ILorvevelCommonStage stage) {
        stageLock.lock();
        try {
            stageQueue.offer(stage);
            if (currentStage == null) {
                startNext();
            }
        } finally {
            stageLock.unlock();
        }
    }

    /** Called with stageLock held. */
    private void startNext() {
        currentStage = stageQueue.poll();
        if (currentStage != null) {
            currentStage.start();
        } else {
            host.release("LorvevelCommon");
        }
    }

    /** Called with stageLock held. */
    private void stop(ILorvevelCommonStage stage) {
        rspTimeoutMs = defaultTimeoutMs;
        stageQueue.clear();
        stage.stop();
        currentStage = null;
        host.release("LorvevelCommon");
    }

    public final synchronized void startRspTimer() {
        stopRspTimer();
        final Timer timer = new Timer();
        rspTimer = timer;
        rspTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                onRspTimeout(timer);
            }
        }, rspTimeoutMs);
    }

    public final synchronized void stopRspTimer() {
        if (rspTimer != null) {
            rspTimer.cancel();
            rspTimer = null;
        }
    }

    private void onRspTimeout(Timer timer) {
        stageLock.lock();
        try {
            // A timer that was stopped or replaced while this waited for the lock does nothing.
            if (rspTimer != timer) {
                return;
            }
            ILorvevelCommonStage stage = currentStage;
            if (stage == null || stage.doRetry()) {
                return;
            }
            logger.d(TAG, stage.getSimpleName() + ": response timeout");
            stop(stage);
            if (stopWhenFail || stage.isStopWhenFail()) {
                gLorvevelCommonListenerMgr.notifyStopped(stage.getSimpleName());
            } else {
                gLorvevelCommonListenerMgr.notifyResponseTimeout();
            }
        } finally {
            stageLock.unlock();
        }
    }
}
