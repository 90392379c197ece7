/*
 * Adapts a firmware-over-the-air control interface onto one of two transfer engines, chosen from
 * the device's preferred protocol and the device type. The constructor runs initDevice, which
 * picks a BLE or SPP link and a timeout, and then initEngine, which wires the inner callbacks into
 * the chosen engine. requestDFUInfo starts a version query and blocks on flowLock until the
 * channel callback reports file paths or the timeout passes. startDataTransfer, stopDataTransfer
 * and applyNewFirmware then drive the engine. A ReentrantLock serialises these four entry points,
 * while the shared SdkManager holds the flow flags and status that the engine callbacks update and
 * pass on to listeners.
 */
package app.control;

import android.os.Handler;

import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.ota.LorvevelFOTAControl;
import com.lorvevel.sdk.api.ota.FotaInfo;
import com.lorvevel.sdk.api.ota.FotaSettings;
import com.lorvevel.sdk.api.ota.RofsInfo;
import com.lorvevel.sdk.api.utils.ConnectionProtocol;
import com.lorvevel.sdk.api.utils.DeviceType;
import com.lorvevel.sdk.api.utils.FotaStatus;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import app.fota.FotaEvents;
import app.fota.FotaListener;
import app.fota.FotaManager;
import app.fota.FotaManager2;
import app.fota.FotaStatus2;
import app.role.Role;
import fota.event.FotaEvent;
import fota.state.LeaFotaStateMachine;
import fota.state.StateListener;
import link.BleLink;
import link.SppLink;
import link.Transport;
import lorvevel.LorvevelLinker;

public class FotaController2 implements LorvevelFOTAControl {
    public String logTag = "AB1568FotaControl";
    public LorvevelLogger logger = LorvevelLogger.getInstance();

    public LorvevelDevice device;
    public LorvevelLinker sdkContext;

    /**
     * Registered listeners; statusListener below is a single extra listener that startDataTransfer
     * replaces on each call, and both get every progress and status notification.
     */
    public ConcurrentLinkedQueue<LorvevelFOTAStatusListener> statusListeners;
    public LorvevelFOTAStatusListener statusListener;

    public DeviceConnector connector;

    public Transport transport;

    public FotaManager legacyEngine;
    /**
     * initEngine registers this with whichever engine it builds, so these handlers run for both
     * protocols; they are what clear state.flowLocked after a transfer ends or fails.
     */
    public FotaListener legacyCallback = new FotaListener() {
        @Override
        public void onRhoCompleted() {
            logger.d(logTag, "function = onRhoCompleted");
        }

        @Override
        public void onTransferCompleted() {
            logger.d(logTag, "function = onTransferCompleted");
            // Sends 100 explicitly because updateProgress never shows more than 99, since values
            // above 50 are reduced by one.
            notifyProgress(100);
            // Unlock the state manager
            state.flowLocked = false;
            // The assignment inside the call stores the status in shared state and passes the same
            // value to listeners.
            notifyStatus(state.fotaStatus = FotaStatus.STATUS_REBOOT);
        }

        @Override
        public void onTransferStarted() {

        }

        @Override
        public void onDeviceRebooted() {
            logger.d(logTag, "function = onDeviceRebooted");
            state.flowStarted = false;
            state.flowLocked = false;
            notifyStatus(state.fotaStatus = FotaStatus.STATUS_SUCCEED);
        }

        @Override
        public void onRhoNotification() {
            logger.d(logTag, "function = onRhoNotification");
            state.flowStarted = true;

        }

        @Override
        public void onCompleted() {
            logger.d(logTag, "function = onCompleted");
        }

        @Override
        public void onProgressChanged(int progress, Role target) {
            FotaController2.this.updateProgress(progress, target);
        }

        @Override
        public void onFailed(FotaStatus2 errorEnum) {
            logger.d(logTag, "function = onFailed: errorEnum: " + errorEnum);
            state.flowStarted = false;
            // Unlock the state manager
            state.flowLocked = false;

            // Clears the engine's binary path, so a later transfer must set it again through
            // startDataTransfer.
            setFilePath(null);

            // Looked up by ordinal, so the position of each FotaStatus2 constant decides which
            // FotaStatus is reported.
            state.fotaStatus = FotaStatus.getEnum(errorEnum.ordinal());
            notifyStatus(state.fotaStatus);
        }
    };

    /**
     * Only onStatusText and onEnabledChanged act; rightSide, set by the latter, decides how
     * reported roles map onto the two path fields.
     */
    public FotaEvents channelCallback = new FotaEvents() {
        @Override
        public void onVersionReceived(String version) {
        }

        @Override
        public void onShortStatus(byte reason, short value) {
        }

        @Override
        public void onStatusCode(byte reason, int value) {
        }

        @Override
        public void onDetailedStatus(byte reason, String patchID, int value) {
        }

        @Override
        public void onStatusText(byte role, String filepath) {
            // On the right side the roles swap: a PARTNER report fills agentFilePath and an AGENT
            // report fills partnerFilePath; any other role id goes to partnerFilePath.
            if ((Role.AGENT.getId() == role && !rightSide) || (Role.PARTNER.getId() == role && rightSide)) {
                agentFilePath = filepath;
            } else {
                partnerFilePath = filepath;
            }

            // Single mode needs one report, so the first one wakes requestDFUInfo with no second
            // path.
            if (!mIsMCSyncFOTA) {
                synchronized (flowLock) {
                    fotaInfo = new FotaInfo(filepath, null);
                    logger.d(logTag, "state = notify FlowLock");
                    flowLock.notify();
                }
            } else {
                // Dual mode returns without notifying until both paths are set, so requestDFUInfo
                // keeps waiting for the second report or its timeout.
                if (agentFilePath == null || partnerFilePath == null) {
                    return;
                }

                synchronized (flowLock) {
                    // Together with the swap above, the first argument is always the AGENT-role
                    // path and the second the PARTNER-role path; for example, on the right side
                    // the AGENT path lands in partnerFilePath and is passed first.
                    fotaInfo = (rightSide
                            ? new FotaInfo(partnerFilePath, agentFilePath)
                            : new FotaInfo(agentFilePath, partnerFilePath)
                    );
                    logger.d(logTag, "state = notify FlowLock");
                    flowLock.notify();
                }
            }
        }

        @Override
        public void onErrorMessage(String msg) {

        }

        @Override
        public void onInfoMessage(String msg) {

        }

        @Override
        public void onEnabledChanged(boolean enabled) {
            logger.d(logTag, "function = onAgentChannelReceived: isRightSide: " + enabled);
            rightSide = enabled;
        }
    };

    public FotaManager2 leaEngine;
    public LeaFotaStateMachine leaStateMachine;
    public StateListener leaCallback = new StateListener() {
        @Override
        public void onStateUpdate(FotaEvent event) {
        }
    };

    /**
     * Evaluated afresh on each call, not cached; every engine call branches on it, and only the
     * engine that initEngine chose is assigned.
     */
    public final boolean isLeaProtocol() {
        return getDevice().getPreferredProtocol() == ConnectionProtocol.PROTOCOL_LEA
                && (SdkManager.getInstance().getDeviceType() == DeviceType.EARBUDS
                || SdkManager.getInstance().getDeviceType() == DeviceType.HEADSET);
    }

    /**
     * The LEA branch also builds the state machine that startTransfer configures; the legacy
     * branch binds the target address now and again before each transfer.
     */
    public final void initEngine() {
        if (isLeaProtocol()) {
            leaEngine = new FotaManager2(sdkContext, transport);
            leaEngine.addCallback(legacyCallback);
            leaEngine.addAppListener(channelCallback);
            leaStateMachine = new LeaFotaStateMachine("LorvevelLeaFotaStateMachine", leaEngine);
        } else {
            legacyEngine = new FotaManager(sdkContext, transport);
            legacyEngine.bindFotaDevice(device.getTargetAddr());
            legacyEngine.addListener(legacyCallback);
            legacyEngine.addCallback(channelCallback);
        }
    }

    /**
     * Forwards the threshold to the engine's startCommit; applyNewFirmware reaches the engine
     * through here.
     */
    public final void setBatteryThreshold(int threshold) {
        if (isLeaProtocol()) {
            leaEngine.startCommit(threshold);
        } else {
            legacyEngine.startCommit(threshold);
        }
    }

    /**
     * Only asks for versions; the replies come back through channelCallback.onStatusText, which
     * wakes requestDFUInfo.
     */
    public final void startFlow() {
        if (isLeaProtocol()) {
            if (mIsMCSyncFOTA) {
                leaEngine.getTwsFwVersion();
            } else {
                leaEngine.getSingleFwVersion();
            }
        } else {
            if (mIsMCSyncFOTA) {
                legacyEngine.getTwsFwVersion();
            } else {
                legacyEngine.getSingleFwVersion();
            }
        }
    }

    public final void abortTransfer() {
        if (isLeaProtocol()) {
            leaEngine.cancel();
        } else {
            legacyEngine.cancel();
        }
    }

    /**
     * Guards the public entry points; timeoutMs is replaced in initDevice with 8000 for BLE or LEA
     * and 5000 for SPP.
     */
    public ReentrantLock lock = new ReentrantLock();
    public int timeoutMs = 5000;
    public FotaInfo fotaInfo;

    // Options
    public boolean rightSide = false;
    public int progress = 0;
    /**
     * Passed by startTransfer as the batch size to the legacy engine, or as the initial battery
     * level to the LEA controller.
     */
    public int flowMode = 1;

    public SdkManager state;
    public String partnerFilePath;
    public String agentFilePath;

    /**
     * True means dual mode, updating agent and partner; requestDFUInfo(target) and
     * startDataTransfer both overwrite it.
     */
    public boolean mIsMCSyncFOTA = true;
    /**
     * Monitor for the wait in requestDFUInfo, woken by onStatusText or stopDataTransfer.
     */
    public Object flowLock = new Object();

    public FotaController2(SdkManager state, DeviceConnector connector) {
        this.state = state;
        this.connector = connector;

        // initDevice must run first, since initEngine reads sdkContext, transport and device,
        // which it sets.
        initDevice();
        initEngine();
    }

    public FotaController2(SdkManager state, DeviceConnector connector, int flowMode) {
        this.state = state;
        this.connector = connector;
        this.flowMode = flowMode;

        initDevice();
        initEngine();
    }

    public final void initDevice() {
        device = connector.getDevice();
        sdkContext = connector.getConnectionFactory();

        statusListeners = new ConcurrentLinkedQueue<>();
        // LEA devices use the same BLE link and longer timeout as plain BLE.
        if (device.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_BLE
                || device.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_LEA) {
            timeoutMs = 8 * 1000;
            transport = new BleLink(device.getTargetAddr());
            transport.setRelatedMac(device.getRelatedDeviceMAC());
            ((BleLink) transport).setGattMtu(0);
        } else {
            timeoutMs = 5 * 1000;
            transport = new SppLink(device.getTargetAddr());
        }
    }

    /**
     * The single listener is called before the registered ones; the block shares its monitor with
     * register and unregister.
     */
    public final void notifyProgress(final int progress) {
        if (statusListener != null) {
            statusListener.onFotaProgressChanged(progress);
        }

        synchronized (statusListeners) {
            for (LorvevelFOTAStatusListener statusListener : statusListeners) {
                statusListener.onFotaProgressChanged(progress);
            }
        }
    }

    public final void notifyStatus(final FotaStatus status) {
        if (statusListener != null) {
            statusListener.onFotaStatusChanged(status);
        }

        synchronized (statusListeners) {
            for (LorvevelFOTAStatusListener statusListener : statusListeners) {
                statusListener.onFotaStatusChanged(status);
            }
        }
    }

    /**
     * Dual mode maps the agent to 0-50 and the partner to 50-100: a partner report of 60 gives 30
     * + 50 = 80, shown as 79; an agent report of 100 gives 50, shown as 50.
     */
    public final void updateProgress(int progress, Role target) {
        this.progress = progress;

        // In dual mode the agent covers 0-50 and the partner 50-100
        if (mIsMCSyncFOTA) {
            this.progress = progress / 2;
            this.progress = (target == Role.PARTNER ? this.progress + 50 : this.progress);
        }

        // Only values above 50 drop by one, so single mode at 100 shows 99.
        int displayProgress = this.progress > 50 ? this.progress - 1 : this.progress;

        notifyProgress(displayProgress);
    }

    /**
     * Returns the stored value, not the adjusted one sent to listeners.
     */
    public int getCurrentProgress() {
        return progress;
    }

    @Override
    public void preTransferInit() {

    }

    @Override
    public LorvevelDevice getDevice() {
        return device;
    }

    public FotaStatus getOTAStatus() {
        return state.fotaStatus;
    }

    @Override
    public void registerOTAStatusListener(LorvevelFOTAStatusListener lorvevelFOTAStatusListener) {
        logger.d(logTag, "function = registerOTAStatusListener-begin");
        synchronized (statusListeners) {
            // The contains check keeps a listener from being added twice and so notified twice.
            if (!statusListeners.contains(lorvevelFOTAStatusListener)) {
                statusListeners.add(lorvevelFOTAStatusListener);
            }
        }
        logger.d(logTag, "function = registerOTAStatusListener-end");
    }

    @Override
    public void unregisterOTAStatusListener(LorvevelFOTAStatusListener lorvevelFOTAStatusListener) {
        logger.d(logTag, "function = unregisterOTAStatusListener-begin");
        synchronized (statusListeners) {
            if (statusListeners.contains(lorvevelFOTAStatusListener)) {
                statusListeners.remove(lorvevelFOTAStatusListener);
            }
        }
        logger.d(logTag, "function = unregisterOTAStatusListener-end");
    }

    @Override
    public FotaInfo requestDFUInfo() {
        logger.d(logTag, "function = requestDFUInfo-begin");
        try {
            // The plain tryLock takes a free lock at once; otherwise this waits up to timeoutMs.
            // If the lock is never taken, nothing is reset or started and whatever fotaInfo holds
            // is returned.
            if (lock.tryLock() || lock.tryLock(timeoutMs, TimeUnit.MILLISECONDS)) {
                synchronized (flowLock) {
                    // Cleared so that a timeout, or a dual query with only one reply, returns null
                    // rather than an earlier result.
                    fotaInfo = null;
                    agentFilePath = null;
                    partnerFilePath = null;

                    // Dongles get a threshold of -1 before the query starts.
                    if (state.deviceType == DeviceType.DONGLE) {
                        logger.d(logTag, "function = requestDFUInfo: set battery level threshold as -1 for dongle");
                        if (isLeaProtocol()) {
                            leaEngine.setBatteryThreshold(-1);
                        } else {
                            legacyEngine.setBatteryThrd(-1);
                        }
                    }

                    // The query starts while flowLock is held, so the callback cannot notify until
                    // wait releases the monitor and the wake-up cannot be missed.
                    startFlow();

                    logger.d(logTag, "state = FlowLock with timeout 5s");
                    // Returns on notify or after timeoutMs; the method then returns fotaInfo as
                    // the callback left it.
                    flowLock.wait(timeoutMs);
                }
            }
        } catch (Exception e) {
            logger.e(e);
            // Any exception, including an interrupt during the wait, is logged and recorded as
            // EXCEPTION; the finally releases the lock only if this thread holds it.
            state.fotaStatus = FotaStatus.EXCEPTION;
        } finally {
            if (lock.isHeldByCurrentThread()) lock.unlock();
        }
        logger.d(logTag, "function = requestDFUInfo-end");

        return fotaInfo;
    }

    @Override
    public RofsInfo requestROFSVersion(FotaSettings.FotaTargetEnum fotaTargetEnum) {
        return null;
    }

    @Override
    public FotaInfo requestDFUInfo(FotaSettings.FotaTargetEnum fotaTargetEnum) {
        // Only Single selects single mode; every other target selects dual.
        switch (fotaTargetEnum) {
            case Single:
                mIsMCSyncFOTA = false;
                break;
            default:
                mIsMCSyncFOTA = true;
                break;
        }

        logger.d(logTag, "variable = mIsMCSyncFOTA: " + mIsMCSyncFOTA);

        return requestDFUInfo();
    }

    @Override
    public boolean startDataTransfer(FotaSettings fotaSettings, LorvevelFOTAStatusListener lorvevelFOTAStatusListener) {
        logger.d(logTag, "function = startDataTransfer-begin");
        logger.d(logTag, "variable = mLorvevelSDK.mDeviceType: " + state.deviceType.getName());
        if (state.deviceType == DeviceType.DONGLE) {
            logger.d(logTag, "function = startDataTransfer: set battery level threshold as -1 for dongle");
            // Written into the settings object itself, so the log below and startTransfer both see
            // -1.
            fotaSettings.setBatteryLevelThrd(-1);
        }

        logger.d(logTag, "variable = FotaMode: " + fotaSettings.getFotaMode());
        logger.d(logTag, "variable = BatteryLevelThrd: " + fotaSettings.getBatteryLevelThrd());
        logger.d(logTag, "variable = FotaTarget: " + fotaSettings.getFotaTarget().toString());

        boolean isBackground = false;
        boolean isAdaptive = false;
        boolean started = false;
        try {
            // Waits up to twice the timeout: 16000 ms for BLE or LEA, 10000 ms for SPP.
            if (lock.tryLock() || lock.tryLock(2 * timeoutMs, TimeUnit.MILLISECONDS)) {
                state.flowStarted = false;
                statusListener = lorvevelFOTAStatusListener;
                // Settings decide the mode here, overriding whatever requestDFUInfo set.
                mIsMCSyncFOTA = (fotaSettings.getFotaTarget() == FotaSettings.FotaTargetEnum.Dual);
                logger.d(logTag, "variable = mIsMCSyncFOTA: " + mIsMCSyncFOTA);

                // Modes other than these two leave both flags false.
                switch (fotaSettings.getFotaMode()) {
                    case Background:
                        isBackground = true;
                        isAdaptive = false;
                        break;
                    case Adaptive:
                        isBackground = true;
                        isAdaptive = true;
                        break;
                }

                if (setFilePath(fotaSettings)) {
                    // Marked locked before the transfer starts; onTransferCompleted or onFailed
                    // clears it.
                    state.flowLocked = true;
                    state.fotaStatus = FotaStatus.STATUS_STARTED;
                    startTransfer(fotaSettings.getBatteryLevelThrd(), isBackground, isAdaptive, fotaSettings.getPartialReadFlashLengthKB());
                    started = true;
                } else {
                    state.flowLocked = false;
                    state.fotaStatus = FotaStatus.FOTA_START_FAIL;
                }

                // Posted to the main looper, so listeners hear it on the main thread; the runnable
                // reads state.fotaStatus when it runs, so a later change is what gets sent.
                new Handler(connector.getConnectionFactory().getAppContext().getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        notifyStatus(state.fotaStatus);
                    }
                });
            }
        } catch (Exception e) {
            logger.e(e);
            state.fotaStatus = FotaStatus.EXCEPTION;
            state.flowLocked = false;
        } finally {
            if (lock.isHeldByCurrentThread()) lock.unlock();
        }

        logger.d(logTag, "function = startDataTransfer-end");
        // True only when the transfer was started. The catch path and the file-path failure path
        // leave it false, and so does a lock that could not be taken.
        return started;
    }

    /**
     * Only the right binary path reaches the engine; null settings clear the path.
     */
    public boolean setFilePath(FotaSettings fotaSettings) {
        if (fotaSettings == null) {
            logger.d(logTag, "state = doMgrSetFilePath: fotaSettings is null");
            if (isLeaProtocol()) {
                leaEngine.setFilePath(null);
            } else {
                legacyEngine.setBinaryPath(null);
            }
        } else {
            if (isLeaProtocol()) {
                leaEngine.setFilePath(fotaSettings.getRightBinFilePath());
            } else {
                legacyEngine.setBinaryPath(fotaSettings.getRightBinFilePath());
            }
        }

        return true;
    }

    public void startTransfer(int batteryThreshold, boolean background, boolean adaptive, int pRBlength) {
        // Reset so updateProgress starts from zero for the new transfer.
        progress = 0;

        if (isLeaProtocol()) {
            // The LEA state machine gets the settings; the legacy engine rebinds the target
            // address and starts directly.
            leaStateMachine.getController().setInitBatteryLevel(flowMode);
            leaStateMachine.configure(batteryThreshold, background, mIsMCSyncFOTA, adaptive, pRBlength);
        } else {
            legacyEngine.bindFotaDevice(device.getTargetAddr());
            legacyEngine.setBatchSize(flowMode);
            legacyEngine.startFota(batteryThreshold, background, mIsMCSyncFOTA, adaptive, pRBlength);
        }
    }

    @Override
    public void postTransferCleanup() {
    }

    @Override
    public boolean stopDataTransfer() {
        logger.d(logTag, "function = stopDataTransfer-begin");
        // Wakes a requestDFUInfo caller that is waiting while holding lock; without this, the
        // tryLock below could wait its full 2 * timeoutMs for that wait to time out.
        synchronized (flowLock) {
            logger.d(logTag, "state = notify FlowLock");
            flowLock.notify();
        }

        boolean isStopped = false;
        try {
            if (lock.tryLock() || lock.tryLock(2 * timeoutMs, TimeUnit.MILLISECONDS)) {
                // Returns true once the cancel call is made, not when the device confirms the
                // stop.
                abortTransfer();
                isStopped = true;
            }
        } catch (Exception e) {
            logger.e(e);
            state.fotaStatus = FotaStatus.EXCEPTION;
        } finally {
            if (lock.isHeldByCurrentThread()) lock.unlock();
        }

        logger.d(logTag, "function = stopDataTransfer-end");
        return isStopped;
    }

    @Override
    public boolean applyNewFirmware(int batteryThreshold) {
        logger.d(logTag, "function = applyNewFirmware-begin");
        boolean result = false;
        try {
            if (lock.tryLock() || lock.tryLock(2 * timeoutMs, TimeUnit.MILLISECONDS)) {
                // flowStarted stays false until onRhoNotification sets it.
                state.flowLocked = true;
                state.flowStarted = false;
                if (state.deviceType == DeviceType.DONGLE) {
                    logger.d(logTag, "function = applyNewFirmware: set battery level threshold as -1 for dongle");
                    batteryThreshold = -1;
                }
                // Threshold is -1 for dongles, as in the other entry points.
                setBatteryThreshold(batteryThreshold);
                result = true;
            }
        } catch (Exception e) {
            logger.e(e);
            state.fotaStatus = FotaStatus.EXCEPTION;
        } finally {
            if (lock.isHeldByCurrentThread()) lock.unlock();
        }

        logger.d(logTag, "function = applyNewFirmware-end");
        return result;
    }

    @Override
    public void destroy() {
        logger.d(logTag, "function = destroy-begin");
        if (legacyEngine != null) {
            legacyEngine.destroy();
        }

        if (leaEngine != null) {
            leaEngine.destroy();
        }

        if (leaStateMachine != null) {
            leaStateMachine = null;
        }
        logger.d(logTag, "function = destroy-end");
    }
}
