/*
 * Drives a firmware-over-the-air session for one device through a FotaExManager protocol object,
 * which is built over a BLE or SPP transport chosen from the device's preferred protocol. Start,
 * stop, version query and commit each take the shared ReentrantLock. They try once, then wait up
 * to 10 s, and return false or null if they cannot get it. Progress and status arrive
 * asynchronously through transferCallback, which updates flowManager's flowStarted, flowLocked and
 * fotaStatus and passes each event to the current statusListener and to every registered listener.
 * Version queries block on flowLock until notifyCallback.onResponse has collected the needed
 * versions or 5 s pass.
 */
package app.control;

import android.os.Handler;

import lorvevel.LorvevelLinker;
import lorvevel.fota.FotaExListener;
import lorvevel.fota.FotaExManager;
import lorvevel.fota.FotaListener;
import app.role.Role;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.ota.LorvevelFOTAControl;
import com.lorvevel.sdk.api.ota.FotaInfo;
import com.lorvevel.sdk.api.ota.FotaSettings;
import com.lorvevel.sdk.api.ota.RofsInfo;
import com.lorvevel.sdk.api.utils.ConnectionProtocol;
import com.lorvevel.sdk.api.utils.FotaStatus;
import fota2.FotaRecoveryStep;
import fota2.FotaStep;
import link.BleLink;
import link.SppLink;
import link.Transport;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class FotaController implements LorvevelFOTAControl {

    /**
     * Milliseconds that requestDFUInfo waits on flowLock for version replies before returning
     * whatever fotaInfo holds.
     */
    public final int defaultTimeout = 5 * 1000;//5s

    public LorvevelLogger logger = LorvevelLogger.getInstance();
    public String tag = "AB155xFotaControl";

    public FotaExManager protocol;
    public SdkManager flowManager;
    public DeviceConnector context;
    /**
     * Extra status listeners; the queue is also the monitor that notifyStatus, notifyProgress and
     * register/unregister synchronize on, so iteration and changes never overlap.
     */
    public ConcurrentLinkedQueue<LorvevelFOTAStatusListener> listeners;

    public LorvevelDevice device;
    public LorvevelLinker connectionInfo;
    public LorvevelFOTAStatusListener statusListener;
    public FotaInfo fotaInfo;

    /**
     * Set by transferCallback.onAgentSide; onResponse uses it to choose which version field each
     * role's reply lands in.
     */
    public boolean rightSide = false;
    public String agentInfo;
    public String partnerInfo;
    /**
     * Last computed overall progress, returned by getCurrentProgress; above 50 it is one higher
     * than the value last notified.
     */
    public int progress = 0;
    /**
     * Cleared by startDataTransfer and set by notifyCallback.onInterrupted; once true, dual-mode
     * progress is shifted into the upper half.
     */
    public boolean agentChannelReady = false;
    /**
     * Set by startDataTransfer from the settings and by requestDFUInfo(target); read by the
     * progress math and by the version-query path.
     */
    public boolean dualTarget = true;
    /**
     * Guards only the start, stop, query and commit calls, not the whole transfer; each call
     * releases it in finally.
     */
    public ReentrantLock lock = new ReentrantLock();

    /**
     * Monitor that requestDFUInfo waits on and that onResponse and stopDataTransfer notify.
     */
    public Object flowLock = new Object();

    public FotaController(SdkManager flow, DeviceConnector connector) {
        flowManager = flow;
        context = connector;

        device = context.getDevice();
        connectionInfo = context.getConnectionFactory();

        listeners = new ConcurrentLinkedQueue<>();

        Transport ts = null;

        // BLE and LE Audio devices get a GATT transport that also carries the related MAC; any
        // other protocol gets SPP.
        if (device.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_BLE || device.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_LEA) {
            ts = new BleLink(device.getTargetAddr());
            ts.setRelatedMac(device.getRelatedDeviceMAC());
        } else {
            ts = new SppLink(device.getTargetAddr());
        }

        protocol = new FotaExManager(device.getTargetAddr(), connectionInfo, ts);
        // transferCallback and notifyCallback are field initializers, which run before this
        // constructor body, so both are non-null when registered under tag.
        protocol.addFotaListener(tag, transferCallback);
        protocol.registerCallback(tag, notifyCallback);
    }

    public FotaExListener transferCallback = new FotaExListener() {

        @Override
        public void onAgentSide(boolean rightSide) {
            logger.d(tag, "function = onAgentChannelReceived: isRightSide: " + rightSide);

            FotaController.this.rightSide = rightSide;
        }

        @Override
        public void onTransferCompleted() {
            logger.d(tag, "function = onTransferCompleted");

            // Full progress is reported before the status change; the session then moves to
            // STATUS_REBOOT with the flow unlocked.
            notifyProgress(100);

            flowManager.flowLocked = false;
            flowManager.fotaStatus = FotaStatus.STATUS_REBOOT;

            notifyStatus(flowManager.fotaStatus);
        }

        @Override
        public void onBegin() {
            logger.d(tag, "function = onDeviceRebooted");

            // Both flow flags are cleared and STATUS_SUCCEED is reported.
            flowManager.flowStarted = false;
            flowManager.flowLocked = false;

            flowManager.fotaStatus = FotaStatus.STATUS_SUCCEED;

            notifyStatus(flowManager.fotaStatus);
        }

        @Override
        public void onFinished() {
            logger.d(tag, "function = onCompleted");
        }

        @Override
        public void onProgress(int stageEnum, int percentage) {
            progress = percentage;

            // in dual mode each side covers half of the total progress
            if (dualTarget) {
                // Example: a stage percentage of 80 gives 40 before agentChannelReady is set, and
                // 40 + 50 = 90 after it.
                progress = percentage / 2;

                if (agentChannelReady) {
                    progress += 50;
                }
            }

            // Values above 50 are reported one lower, so 90 is shown as 89 and a stage at 100
            // shows 99, leaving 100 to onTransferCompleted.
            notifyProgress(progress > 50 ? progress - 1 : progress);
        }

        @Override
        public void onError(int stageEnum, int errorEnum) {
            logger.d(tag, "function = onFailed: stageEnum: " + stageEnum + "; errorEnum: " + errorEnum);

            flowManager.flowStarted = false;
            flowManager.flowLocked = false;

            // Clears the bin paths that startDataTransfer set.
            protocol.setFilePaths(null, null);

            // The stage is only logged; the status comes from errorEnum alone.
            flowManager.fotaStatus = FotaStatus.getEnum(errorEnum);

            notifyStatus(flowManager.fotaStatus);
        }

        @Override
        public void onStage(int result) {
            logger.d(tag, "function = onRhoNotification");

            // A result of 0 marks the flow started; any other value clears flowStarted.
            flowManager.flowStarted = result == 0;
        }

    };

    /**
     * Only onResponse and onInterrupted act; the other notifications do nothing.
     */
    public FotaListener notifyCallback = new FotaListener() {
        @Override
        public void onAgentSide(boolean isRightSide) {

        }

        @Override
        public void onLog(String text) {

        }

        @Override
        public void onStarted(String address) {

        }

        @Override
        public void onFinished(String address) {

        }

        @Override
        public void onError(int stageEnum, int errorEnum, String message) {

        }

        @Override
        public void onResponse(byte role, String versionStr) {
            // With rightSide false, an AGENT reply goes to agentInfo and a PARTNER reply to
            // partnerInfo. With rightSide true this is reversed: a PARTNER reply goes to agentInfo
            // and an AGENT reply to partnerInfo.
            if ((role == Role.AGENT.getId() && !rightSide) || (role == Role.PARTNER.getId() && rightSide)) {
                agentInfo = versionStr;
            } else {
                partnerInfo = versionStr;
            }

            // Single mode needs one reply; it wakes requestDFUInfo with a FotaInfo whose second
            // entry is null.
            if (!dualTarget) {
                synchronized (flowLock) {
                    fotaInfo = new FotaInfo(versionStr, null);

                    logger.d(tag, "state = notify FlowLock");
                    flowLock.notify();
                }
            } else if (agentInfo != null && partnerInfo != null) {
                synchronized (flowLock) {
                    // The swap undoes the mapping above, so the AGENT's version is the first
                    // argument whether rightSide is true or false.
                    fotaInfo = rightSide ? new FotaInfo(partnerInfo, agentInfo) :
                            new FotaInfo(agentInfo, partnerInfo);
                    logger.d(tag, "state = notify FlowLock");
                    flowLock.notify();
                }
            }
        }

        @Override
        public void onPayload(byte group, String data, int code) {

        }

        @Override
        public void onDataReceived(byte group, int code) {

        }

        @Override
        public void onInterrupted() {
            // Later dual-mode onProgress values then count in the upper half.
            agentChannelReady = true;
        }

        @Override
        public void onSingleAction(FotaRecoveryStep step) {

        }

        @Override
        public void onBatteryLow() {

        }

        @Override
        public void onDualAction(FotaStep fotaStep) {

        }

        @Override
        public void onFilePath(String name) {
        }
    };

    @Override
    public final LorvevelDevice getDevice() {
        return device;
    }

    @Override
    public void preTransferInit() {

    }

    @Override
    public void postTransferCleanup() {
    }

    @Override
    public final RofsInfo requestROFSVersion(FotaSettings.FotaTargetEnum target) {
        // No ROFS query is made; the result is always null.
        return null;
    }

    @Override
    public final boolean startDataTransfer(FotaSettings settings, LorvevelFOTAStatusListener statusListener) {
        logger.d(tag, "function = startDataTransfer-begin");

        logger.d(tag, "variable = isBackgroundFOTA: " + settings.isBackgroundFOTA());
        logger.d(tag, "variable = BatteryLevelThrd: " + settings.getBatteryLevelThrd());

        boolean started = false;
        try {
            // Tries once without waiting, then waits up to 10 s; if both fail nothing is started
            // and false is returned.
            if (lock.tryLock() || lock.tryLock(10 * 1000, TimeUnit.MILLISECONDS)) {
                flowManager.flowStarted = false;
                // Cleared for each run so progress starts in the lower half until onInterrupted
                // fires.
                agentChannelReady = false;
                // Replaces any listener from an earlier call; it is notified before the registered
                // ones.
                this.statusListener = statusListener;

                // The right bin path comes first, then the left.
                protocol.setFilePaths(settings.getRightBinFilePath(), settings.getLeftBinFilePath());

                Transport ts = null;

                // A fresh transport is built for every start, and for BLE its GATT MTU is reset to
                // 0.
                if (device.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_BLE || device.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_LEA) {
                    ts = new BleLink(device.getTargetAddr());
                    ts.setRelatedMac(device.getRelatedDeviceMAC());
                    ((BleLink) ts).setGattMtu(0);
                } else {
                    ts = new SppLink(device.getTargetAddr());
                }

                // Any target other than Dual selects single mode, which also changes progress
                // scaling and how version replies are handled.
                dualTarget = settings.getFotaTarget() == FotaSettings.FotaTargetEnum.Dual;

                protocol.startFota(ts, settings.getBatteryLevelThrd(), settings.isBackgroundFOTA(), dualTarget, true);
                flowManager.flowLocked = true;
                flowManager.fotaStatus = FotaStatus.STATUS_STARTED;

                // STARTED is posted to the main looper, so listeners receive it on the main thread
                // rather than on the caller's thread.
                Handler handler = new Handler(context.getConnectionFactory().getAppContext().getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyStatus(flowManager.fotaStatus);
                    }
                });
                started = true;
            }
        } catch (Exception e) {
            logger.e(e);

            // A failure while starting leaves EXCEPTION status and the flow unlocked, and no
            // listener is notified.
            flowManager.fotaStatus = FotaStatus.EXCEPTION;
            flowManager.flowLocked = false;
        } finally {
            // Unlocks only if acquired, since a failed tryLock leaves nothing to release.
            if (lock.isHeldByCurrentThread()) lock.unlock();
        }

        logger.d(tag, "function = startDataTransfer-end");

        // This is true after a successful start, and false after an exception or when the lock
        // was never acquired.
        return started;
    }

    @Override
    public final void destroy() {
        logger.d(tag, "function = destroy-begin");

        // Runs without taking lock.
        protocol.destroy();

        logger.d(tag, "function = destroy-end");
    }

    @Override
    public final boolean stopDataTransfer() {
        logger.d(tag, "function = stopDataTransfer-begin");

        boolean ret = false;

        // Wakes a requestDFUInfo caller early; it then returns fotaInfo, which is null unless a
        // full set of replies arrived. This also ends that caller's hold on lock, so the cancel
        // below is not kept waiting up to 5 s.
        synchronized (flowLock) {
            logger.d(tag, "state = notify FlowLock");
            flowLock.notify();
        }

        try {
            if (lock.tryLock() || lock.tryLock(10 * 1000, TimeUnit.MILLISECONDS)) {
                // Cancel needs the same lock as start and commit, so it waits up to 10 s while one
                // of them runs.
                protocol.cancelFota();
                ret = true;
            }
        } catch (Exception e) {
            logger.e(e);

            flowManager.fotaStatus = FotaStatus.EXCEPTION;
        } finally {
            if (lock.isHeldByCurrentThread()) lock.unlock();
        }

        logger.d(tag, "function = stopDataTransfer-end");

        return ret;
    }

    @Override
    public final FotaInfo requestDFUInfo() {
        logger.d(tag, "function = requestDFUInfo-begin");

        try {
            if (lock.tryLock() || lock.tryLock(10 * 1000, TimeUnit.MILLISECONDS)) {
                // The query is sent while flowLock is held. onResponse must take flowLock to
                // notify, so no reply can notify before wait releases it, and no wake-up is lost.
                synchronized (flowLock) {
                    // Clearing first makes a timeout or an incomplete dual reply return null
                    // rather than old data.
                    fotaInfo = null;
                    agentInfo = null;
                    partnerInfo = null;

                    if (dualTarget) {
                        protocol.getFwVersion();
                    } else {
                        protocol.getSingleFwVersion();
                    }

                    logger.d(tag, "state = FlowLock with timeout " + defaultTimeout / 1000 + "s");
                    // Returns after a notify from onResponse or stopDataTransfer, or after 5 s.
                    flowLock.wait(defaultTimeout);
                }
            }
        } catch (Exception e) {
            logger.e(e);

            // An interrupt or other failure sets EXCEPTION; the method still returns fotaInfo.
            flowManager.fotaStatus = FotaStatus.EXCEPTION;
        } finally {
            if (lock.isHeldByCurrentThread()) lock.unlock();
        }

        logger.d(tag, "function = requestDFUInfo-end");

        return fotaInfo;
    }

    @Override
    public final void registerOTAStatusListener(LorvevelFOTAStatusListener listener) {
        logger.d(tag, "function = registerOTAStatusListener-begin");

        synchronized (listeners) {
            // A listener already present is not added twice.
            if (listeners.contains(listener) == false) {
                listeners.add(listener);
            }
        }

        logger.d(tag, "function = registerOTAStatusListener-end");
    }

    @Override
    public final void unregisterOTAStatusListener(LorvevelFOTAStatusListener listener) {
        logger.d(tag, "function = unregisterOTAStatusListener-begin");

        synchronized (listeners) {
            if (listeners.contains(listener) == true) {
                listeners.remove(listener);
            }
        }

        logger.d(tag, "function = unregisterOTAStatusListener-end");
    }

    @Override
    public final boolean applyNewFirmware(int delay) {
        logger.d(tag, "function = applyNewFirmware-begin");

        boolean ret = false;

        try {
            if (lock.tryLock() || lock.tryLock(10 * 1000, TimeUnit.MILLISECONDS)) {
                // Flags are set before the commit is requested; unlike startDataTransfer,
                // fotaStatus is left unchanged and no status is notified.
                flowManager.flowLocked = true;
                flowManager.flowStarted = false;

                protocol.startCommitProcess(delay);
                ret = true;
            }
        } catch (Exception e) {
            logger.e(e);

            flowManager.fotaStatus = FotaStatus.EXCEPTION;
        } finally {
            if (lock.isHeldByCurrentThread()) lock.unlock();
        }

        logger.d(tag, "function = applyNewFirmware-end");

        // This returns false when the lock was not acquired or an exception occurred.
        return ret;
    }

    @Override
    public final FotaStatus getOTAStatus() {
        return flowManager.fotaStatus;
    }

    @Override
    public final int getCurrentProgress() {
        return progress;
    }

    /**
     * Calls the per-transfer statusListener first, then each registered listener while holding the
     * listeners monitor; all callbacks run on the calling thread.
     */
    public final void notifyStatus(FotaStatus status) {
        if (statusListener != null) {
            statusListener.onFotaStatusChanged(status);
        }

        synchronized (listeners) {
            for (LorvevelFOTAStatusListener listener : listeners) {
                listener.onFotaStatusChanged(status);
            }
        }
    }

    /**
     * Same order as notifyStatus; onProgress has already adjusted the value.
     */
    public final void notifyProgress(int progress) {
        if (statusListener != null) {
            statusListener.onFotaProgressChanged(progress);
        }

        synchronized (listeners) {
            for (LorvevelFOTAStatusListener listener : listeners) {
                listener.onFotaProgressChanged(progress);
            }
        }
    }

    @Override
    public final FotaInfo requestDFUInfo(FotaSettings.FotaTargetEnum target) {
        // Single selects single mode; Dual and any other value select dual mode, which also
        // applies to later progress and queries.
        switch (target) {
            case Single:
                dualTarget = false;
                break;
            default:
                dualTarget = true;
                break;
        }
        return requestDFUInfo();
    }
}
