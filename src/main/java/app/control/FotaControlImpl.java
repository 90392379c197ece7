/*
 * Runs a firmware update of one earbud or a pair through a FotaManager session and reports status
 * and progress to listeners. Query methods take the ReentrantLock, send a request while holding
 * the flowLock monitor, then wait. The flowCallback handlers fill fotaInfo or rofsInfo and notify
 * that monitor. startDataTransfer sets the file paths and starts the session; after that,
 * transportCallback turns engine events into progress values and FotaStatus changes stored on the
 * shared SdkManager. Flags such as fileSystemNeedUpgrade, rebootRequired, dualTarget and
 * specialUpgrade are written by the callbacks and read by later calls, so results depend on which
 * reports arrived first.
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
import com.lorvevel.sdk.api.utils.FotaStatus;

import fota.FotaExListener;
import fota.FotaListener;
import fota.FotaManager;
import link.BleLink;
import link.SppLink;
import link.Transport;
import model.AgentInfo;
import model.DualAction;
import model.DualInfo;
import model.SingleAction;
import lorvevel.LorvevelLinker;
import app.role.Role;

import java.io.File;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Adapts the FotaManager callbacks to the LorvevelFOTAControl API. The request methods block on
 * flowLock until a flowCallback reply arrives or 5 s pass, and progress from both earbuds is
 * folded into one 0–100 value.
 */
public class FotaControlImpl implements LorvevelFOTAControl {
    public LorvevelLogger logger;
    /**
     * Used both as the log tag and as the key under which both callbacks are registered with the
     * session.
     */
    public String tag = "AB1562FotaControl";
    public LorvevelLinker platform;
    public DeviceConnector context;
    public FotaManager fotaSession;
    public LorvevelDevice device;
    /**
     * Listeners added through registerOTAStatusListener. The queue also serves as a monitor, so
     * each check-then-add and each notification loop runs as one step.
     */
    public ConcurrentLinkedQueue<LorvevelFOTAControl.LorvevelFOTAStatusListener> listeners;
    public FotaInfo fotaInfo;
    public String leftVersion;
    public String rightVersion;
    public String leftRofsVersion;
    public String rightRofsVersion;
    public RofsInfo rofsInfo;
    /**
     * Used for both the lock wait and the reply wait in the query methods, so a query can block
     * for up to about 10 s in total.
     */
    public final int defaultTimeoutMs = 5000;
    /**
     * Written by both callbacks' side reports. When true, the right-side values are placed first
     * in FotaInfo and RofsInfo built from dual replies.
     */
    public boolean rightSide = false;
    /**
     * Listener passed to the latest startDataTransfer. It is notified before the registered
     * listeners and is kept separately from them.
     */
    public LorvevelFOTAControl.LorvevelFOTAStatusListener statusListener;
    /**
     * Combined progress last computed by onProgress. The 100 or 50 that onTransferStarted reports
     * does not update this field.
     */
    public int progress = 0;
    public boolean dataTransferPending = false;
    public FotaSettings fotaSettings;
    public boolean specialUpgrade = false;
    public boolean fileSystemNeedUpgrade = false;
    public AgentInfo agentInfo;
    public DualInfo dualInfo;
    public SdkManager state;
    /**
     * Starts true and is rewritten by each state reply. When true, onTransferStarted ends the flow
     * with STATUS_REBOOT instead of starting the automatic commit.
     */
    public boolean rebootRequired = true;
    /**
     * Chooses between dual and single requests. It is rewritten by requestDFUInfo(target),
     * requestROFSVersion and startDataTransfer, and the no-argument requestDFUInfo reuses the last
     * value.
     */
    public boolean dualTarget = true;

    /**
     * Monitor that hands query replies from the callback thread to the request method waiting for
     * them.
     */
    public Object flowLock = new Object();
    /**
     * Serialises the request methods. Each first tries without waiting, then waits 5 s for queries
     * or 10 s for transfer control.
     */
    public ReentrantLock lock = new ReentrantLock();

    public FotaControlImpl(SdkManager state, DeviceConnector con) {
        logger = LorvevelLogger.getInstance();
        this.state = state;
        context = con;

        device = context.getDevice();

        platform = context.getConnectionFactory();

        listeners = new ConcurrentLinkedQueue<>();

        Transport transport;

        // BLE and LE Audio links also get the related device MAC. Any other protocol uses an SPP
        // link.
        if(device.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_BLE ||
                device.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_LEA){

            transport = new BleLink(device.getTargetAddr());
            transport.setRelatedMac(device.getRelatedDeviceMAC());
        } else {
            transport = new SppLink(device.getTargetAddr());
        }

        fotaSession = new FotaManager(device.getTargetAddr(), platform, transport);
        fotaSession.registerCallback(tag, transportCallback);
        fotaSession.registerListener(tag, flowCallback);
    }

    @Override
    public final void destroy() {
        logger.d(this.tag, "function = destroy-begin");
        // Only the session is released; listeners and cached replies stay in place.
        fotaSession.destroy();
        logger.d(this.tag, "function = destroy-end");
    }

    @Override
    public final int getCurrentProgress() {
        return progress;
    }

    @Override
    public final LorvevelDevice getDevice() {
        return this.device;
    }

    @Override
    public final FotaStatus getOTAStatus() {
        // The status lives on the shared SdkManager, so it reflects writes from the request
        // methods and from both callbacks.
        return this.state.fotaStatus;
    }

    @Override
    public void postTransferCleanup(){

    }

    @Override
    public final boolean applyNewFirmware(int delayApply) {
        logger.d(this.tag, "function = applyNewFirmware-begin");
        boolean result = false;
        try {
            // Tries once without waiting, then for up to 10 s. If both attempts fail, the commit
            // is not started and false is returned.
            if (lock.tryLock() || lock.tryLock(10000, TimeUnit.MILLISECONDS)) {
                state.flowLocked = true;
                state.flowStarted = false;
                // flowLocked is set before the commit starts, so a later onTransferStarted or
                // onRebooted can clear it. The method returns true only once the commit has started.
                fotaSession.startCommitProcess(delayApply);
                result = true;
            }
        } catch (Exception e) {
            logger.e(e);
            // An interrupted lock wait or a failing commit marks the shared status as EXCEPTION.
            state.fotaStatus = FotaStatus.EXCEPTION;
        } finally {
            if (lock.isHeldByCurrentThread()) lock.unlock();
        }
        logger.d(this.tag, "function = applyNewFirmware-end");
        return result;
    }

    @Override
    public void preTransferInit(){

    }

    @Override
    public final void registerOTAStatusListener(LorvevelFOTAControl.LorvevelFOTAStatusListener listener) {
        logger.d(this.tag, "function = registerOTAStatusListener-begin");

        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }

        }
        logger.d(this.tag, "function = registerOTAStatusListener-end");
    }

    @Override
    public final FotaInfo requestDFUInfo() {
        logger.d(this.tag, "function = requestDFUInfo-begin");
        try {
            // If the lock cannot be had within 5 s, no request is sent and the method returns the
            // fotaInfo left over from an earlier call.
            if (lock.tryLock() || lock.tryLock(defaultTimeoutMs, TimeUnit.MILLISECONDS)) {
                synchronized (flowLock) {
                    // Clearing the result first means a reply that never arrives yields null
                    // rather than an earlier answer.
                    fotaInfo = null;
                    leftVersion = null;
                    rightVersion = null;
                    if (dualTarget) {
                        // The request is sent while flowLock is held. A reply handler therefore
                        // blocks on the same monitor until wait releases it, so its notify cannot
                        // fire before the wait starts.
                        fotaSession.requestDualFotaInfo();
                    } else {
                        fotaSession.requestSingleFotaInfo();
                    }
                    logger.d(this.tag, "state = FlowLock with timeout " + defaultTimeoutMs
                            / 1000 + "s");
                    // Wakes on a reply's notify, on stopDataTransfer's notify, or after 5000 ms.
                    // In the last two cases fotaInfo may still be null.
                    flowLock.wait(defaultTimeoutMs);
                }
            }
        } catch (Exception e) {
            logger.e(e);
            state.fotaStatus = FotaStatus.EXCEPTION;
        } finally {
            if (lock.isHeldByCurrentThread()) lock.unlock();
        }
        logger.d(this.tag, "function = requestDFUInfo-end");
        return fotaInfo;
    }

    @Override
    public final FotaInfo requestDFUInfo(FotaSettings.FotaTargetEnum fotaTarget){
        // Any target other than Single counts as dual, and the choice persists for later calls to
        // the no-argument form.
        switch (fotaTarget){
            case Single:
                dualTarget = false;
                break;
            default:
                dualTarget = true;
                break;
        }
        return requestDFUInfo();
    }

    @Override
    public final RofsInfo requestROFSVersion(FotaSettings.FotaTargetEnum fotaTarget) {

        logger.d(this.tag, "function = requestROFSVersion-begin");
        switch (fotaTarget){
            case Single:
                dualTarget = false;
                break;
            default:
                dualTarget = true;
                break;
        }

        try {
            if (lock.tryLock() || lock.tryLock(defaultTimeoutMs, TimeUnit.MILLISECONDS)) {
                synchronized (flowLock) {
                    rofsInfo = null;
                    leftRofsVersion = null;
                    rightRofsVersion = null;
                    // A single target asks only the agent and a dual target asks both. A dual
                    // reply completes only when both sides' versions have arrived in
                    // onStageFinished.
                    if(!dualTarget) {
                        fotaSession.requestRofsVersion(Role.AGENT);
                    } else {
                        fotaSession.requestRofsVersion(Role.BOTH);
                    }
                    logger.d(this.tag, "state = FlowLock with timeout " + defaultTimeoutMs / 1000 + "s");
                    // Returns null on timeout because rofsInfo was cleared above.
                    flowLock.wait(defaultTimeoutMs);
                }
            }
        } catch (Exception e) {
            logger.e(e);
            state.fotaStatus = FotaStatus.EXCEPTION;
        } finally {
            if (lock.isHeldByCurrentThread()) lock.unlock();
        }
        logger.d(this.tag, "function = requestROFSVersion-end");
        return rofsInfo;
    }

    @Override
    public final boolean startDataTransfer(FotaSettings settings, LorvevelFOTAControl.LorvevelFOTAStatusListener listener) {
        logger.d(this.tag, "function = startDataTransfer-begin");
        logger.d(this.tag, "variable = isBackgroundFOTA: " + settings.isBackgroundFOTA());
        logger.d(this.tag, "variable = BatteryLevelThrd: " + settings.getBatteryLevelThrd());
        logger.d(this.tag, "variable = mIsFileSystemNeedToUpgrade: " + fileSystemNeedUpgrade);
        boolean started = false;
        try {
            if (lock.tryLock() || lock.tryLock(10000, TimeUnit.MILLISECONDS)) {
                // Status is reset to STATUS_UNKNOWN so the catch below can tell a generic failure
                // apart from a status set on purpose before throwing.
                state.fotaStatus = FotaStatus.STATUS_UNKNOWN;
                state.flowStarted = false;
                dataTransferPending = false;
                fotaSettings = settings;
                statusListener = listener;

                String fileSystemPath = null;

                if(fileSystemNeedUpgrade){
                    // The file-system image is expected beside the left binary; for example,
                    // .../FotaPackage_L.bin maps to .../FileSystemImage_L.bin. Every occurrence of
                    // the text is replaced.
                    fileSystemPath = settings.getLeftBinFilePath().replace("FotaPackage", "FileSystemImage");
                    File fileSystem = new File(fileSystemPath);
                    if(!fileSystem.exists()){
                        // This specific status survives because the catch only overwrites
                        // STATUS_UNKNOWN.
                        state.fotaStatus = FotaStatus.FOTA_BIN_FILE_NOT_FOUND;
                        throw new Exception("Cannot find the File System img file: " + fileSystemPath);
                    }
                }

                specialUpgrade = false;

                switch (fotaSettings.getFotaType()){
                    case Typical:
                        // A single target uses only the left binary. A dual target passes the
                        // right path before the left.
                        if(settings.getFotaTarget() == FotaSettings.FotaTargetEnum.Single){
                            fotaSession.setBinFilePath(fotaSettings.getLeftBinFilePath(), fileSystemPath);
                        } else {
                            fotaSession.setFilePaths(fotaSettings.getRightBinFilePath(),
                                    fotaSettings.getLeftBinFilePath(),
                                    fileSystemPath);
                        }
                        break;
                    case SpecialUpgrade:
                        specialUpgrade = true;
                        // A special upgrade sends no firmware binaries, only the file-system image
                        // path, which is null when no file-system upgrade was reported.
                        fotaSession.setFilePaths(null, null, fileSystemPath);
                        break;
                    default:
                        break;
                }

                Transport transport;
                // A fresh link is built for every transfer. The BLE link is also given an MTU
                // value of 0 before the session starts.
                if(device.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_BLE ||
                        device.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_LEA){
                    transport = new BleLink(device.getTargetAddr());
                    transport.setRelatedMac(device.getRelatedDeviceMAC());
                    ((BleLink) transport).setGattMtu(0);
                } else {
                    transport = new SppLink(device.getTargetAddr());
                }
                // dualTarget is rewritten from the settings so that the progress and reply
                // callbacks treat this transfer the same way.
                dualTarget = settings.getFotaTarget() == FotaSettings.FotaTargetEnum.Dual;
                fotaSession.startFota(transport, fotaSettings.getBatteryLevelThrd(), fotaSettings.isBackgroundFOTA(), dualTarget, true);
                // flowLocked is set only after startFota returns. onTransferStarted ignores events
                // while it is false.
                state.flowLocked = true;
                state.fotaStatus = FotaStatus.STATUS_STARTED;
                started = true;
            }
        } catch (Exception ex) {
            logger.e(ex);
            if(state.fotaStatus == FotaStatus.STATUS_UNKNOWN){
                state.fotaStatus = FotaStatus.EXCEPTION;
            }
        } finally {
            if (lock.isHeldByCurrentThread()) lock.unlock();
        }
        logger.d(this.tag, "function = startDataTransfer-end");

        // The current status is posted to the main looper even when the lock was not obtained or
        // starting failed, so listeners hear the outcome of each call.
        Handler mainHandler = new Handler(context.getConnectionFactory().getContext().getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyFotaStatus(state.fotaStatus);
            }
        });

        // True only when startFota has returned in this call.
        return started;
    }

    @Override
    public final boolean stopDataTransfer() {
        logger.d(this.tag, "function = stopDataTransfer-begin");

        // Wakes a query thread waiting on flowLock first. That thread holds lock and would
        // otherwise keep cancelFota waiting for up to 5 s.
        synchronized (flowLock) {
            logger.d(this.tag, "state = notify FlowLock");
            flowLock.notify();
        }

        boolean result = false;
        try {
            if (lock.tryLock() || lock.tryLock(10000, TimeUnit.MILLISECONDS)) {
                fotaSession.cancelFota();
                // True means only that cancelFota returned without throwing.
                result = true;
            }
        } catch (Exception e) {
            logger.e(e);
            state.fotaStatus = FotaStatus.EXCEPTION;
        } finally {
            if (lock.isHeldByCurrentThread()) lock.unlock();
        }


        logger.d(this.tag, "function = stopDataTransfer-end");

        return result;
    }

    @Override
    public final void unregisterOTAStatusListener(LorvevelFOTAControl.LorvevelFOTAStatusListener listener) {
        logger.d(this.tag, "function = unregisterOTAStatusListener-begin");
        synchronized (listeners) {
            if (listeners.contains(listener)) {
                listeners.remove(listener);
            }
        }
        logger.d(this.tag, "function = unregisterOTAStatusListener-end");
    }

    public final void notifyFotaStatus(FotaStatus status) {
        // The per-transfer listener is notified first. A listener that is both passed to
        // startDataTransfer and registered is called twice.
        if (statusListener != null) statusListener.onFotaStatusChanged(status);

        synchronized (listeners) {
            // Callbacks run on the caller's thread, and a concurrent register or unregister waits
            // until every listener has been called.
            for (LorvevelFOTAStatusListener l: listeners) {
                l.onFotaStatusChanged(status);
            }
        }

    }

    public final void notifyFotaProgress(int progress) {
        logger.d(this.tag, "function = notifyFotaProgress: progress: " + progress);

        if (statusListener != null) statusListener.onFotaProgressChanged(progress);

        synchronized (listeners) {
            for (LorvevelFOTAStatusListener l: listeners) {
                l.onFotaProgressChanged(progress);
            }
        }

    }

    /**
     * Engine callbacks for the running transfer: progress, end of the transfer phase, reboot,
     * errors and the side report.
     */
    public FotaExListener transportCallback = new FotaExListener() {

        @Override
        public void onTransferStarted() {

            logger.d(tag, "function = onTransferCompleted");

            // Events are ignored before any startDataTransfer and while flowLocked is false. Both
            // branches below clear flowLocked, so a repeated event is not handled twice.
            if(fotaSettings == null || !state.flowLocked){
                return;
            }

            // This relies on dualInfo or agentInfo having been set by an earlier flowCallback
            // reply. 100 is reported only when the listed state strings match; otherwise 50 is
            // reported.
            if(fileSystemNeedUpgrade) {
                boolean fotaStateMatches;

                if(dualTarget) {
                    fotaStateMatches = dualInfo.agentFotaState.equals("03 22")
                            && dualInfo.partnerFotaState.equals("03 22");
                } else {
                    fotaStateMatches = agentInfo.fotaState.equals("02 22");
                }

                if (fotaStateMatches) {
                    notifyFotaProgress(100);
                } else {
                    notifyFotaProgress(50);
                }
            } else {
                notifyFotaProgress(100);
            }

            // Without a file-system upgrade, with a reboot already required, or for a background
            // transfer, the flow ends here with STATUS_REBOOT. Otherwise a second pass starts
            // automatically.
            if(!fileSystemNeedUpgrade || rebootRequired || fotaSettings.isBackgroundFOTA()) {
                state.flowLocked = false;
                notifyFotaStatus(state.fotaStatus = FotaStatus.STATUS_REBOOT);
            } else {
                // Apply the new firmware automatically after a short delay
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Runs on its own thread so this callback returns without waiting up
                            // to 10 s for applyNewFirmware's lock.
                            state.flowStarted = false;
                            state.flowLocked = false;
                            notifyFotaStatus(state.fotaStatus = FotaStatus.STATUS_AUTO_REBOOT);
                            Thread.sleep(1000);
                            // The battery level threshold is passed as the delayApply argument.
                            // applyNewFirmware sets flowLocked again, so the next
                            // onTransferStarted is handled.
                            applyNewFirmware(fotaSettings.getBatteryLevelThrd());
                            // Setting specialUpgrade after the commit switches onProgress to its
                            // special mapping for the following reports.
                            specialUpgrade = true;
                        } catch (Exception e) {
                            logger.e(e);
                        }
                    }
                }).start();
            }
        }

        @Override
        public void onCompleted() {
            logger.d(tag, "function = onCompleted");
        }

        @Override
        public void onProgress(int role, int progress) {
            logger.d(tag, "function = onProgressChanged: role: " + role + "; progress: " + progress);

            // Raw values 0 and 100 are never forwarded. Every mapping below yields at most 99, so
            // 100 reaches listeners only through onTransferStarted.
            if(progress == 0 || progress == 100 || fotaSettings == null) {
                logger.d(tag, "state = skip this progress update!");
                return;
            }
            // A background transfer also skips the raw value 50.
            if (fotaSettings.isBackgroundFOTA() && progress == 50) {
                return;
            }

            if(!dualTarget){
                // A single target forwards the raw value unchanged.
                FotaControlImpl.this.progress = progress;
            } else {
                // Each side of a dual update takes half of the overall progress
                if (fileSystemNeedUpgrade) {
                    if (specialUpgrade) {
                        // For example, partner 50 maps to 75 and partner 70 to 85; agent 50 stays
                        // 50 and agent 70 maps to 60. Below 50 the difference is negative, so
                        // agent 30 maps to 50 + (-20)/2 = 40.
                        if(role == Role.PARTNER.getId()){
                            if(progress == 50){
                                FotaControlImpl.this.progress = 75;
                            } else {
                                FotaControlImpl.this.progress = 75 + (progress - 50) / 2;
                            }
                        } else {
                            FotaControlImpl.this.progress = progress == 50 ? progress : 50 + (progress - 50) / 2;
                        }
                    } else if (FotaControlImpl.this.progress != 50) {
                        FotaControlImpl.this.progress = progress / 2;
                        if (role == Role.PARTNER.getId()) FotaControlImpl.this.progress += 25;
                    }
                } else {
                    // For example, agent 40 maps to 20 and partner 40 to 70. Integer division
                    // turns 99 into 49, so the partner tops out at 99.
                    FotaControlImpl.this.progress = progress / 2;
                    if (role == Role.PARTNER.getId()) FotaControlImpl.this.progress += 50;
                }
            }

            notifyFotaProgress(FotaControlImpl.this.progress);
        }

        @Override
        public void onRebooted() {
            logger.d(tag, "function = onDeviceRebooted");
            // Marks the flow finished and reports STATUS_SUCCEED; the stored progress is left as
            // it was.
            state.flowLocked = false;
            state.flowStarted = false;
            notifyFotaStatus(state.fotaStatus = FotaStatus.STATUS_SUCCEED);
        }

        @Override
        public void onError(int stageEnum, int errorEnum) {
            logger.d(tag, "function = onFailed: stageEnum: " + stageEnum + "; errorEnum: " + errorEnum);

            state.flowStarted = false;
            state.flowLocked = false;
            // The session's binary path is cleared after any failure, so the next transfer must
            // set paths again.
            fotaSession.setBinFilePath(null, null);

            // The engine's error code is mapped directly to a FotaStatus through getEnum.
            state.fotaStatus = FotaStatus.getEnum(errorEnum);
            notifyFotaStatus(state.fotaStatus);
        }

        @Override
        public void onBusyChanged(boolean isBusy) {
            logger.d(tag, "function = onAgentChannelReceived: isRightSide: " + isBusy);
            // The flag passed here is stored as rightSide. onDataChanged also sets rightSide from
            // the selector.
            rightSide = isBusy;
        }
    };

    /**
     * Query replies: version and state reports fill fotaInfo or rofsInfo and wake the waiting
     * request method. Action and type reports update the flags read by the transfer path.
     */
    public FotaListener flowCallback = new FotaListener() {
        @Override
        public void onStateChanged(AgentInfo agentInfo) {
            FotaControlImpl.this.agentInfo = agentInfo;
            leftVersion = FotaControlImpl.this.agentInfo.version;
            // A null version returns without notifying, so requestDFUInfo waits out its 5 s and
            // returns null.
            if(leftVersion == null){
                logger.d(tag, "state = mLeftVersion is null");
                return;
            }

            logger.d(tag, "variable = mLeftVersion: " + leftVersion);
            logger.d(tag, "variable = agentFotaState: " + FotaControlImpl.this.agentInfo.fotaState);
            logger.d(tag, "variable = FotaStatus: " + state.getFotaStatus());

            FotaInfo.FlashSizeEnum fsSize;

            // With a pending file-system upgrade the flash size is FLASH_2M, otherwise FLASH_4M.
            // rebootRequired is true only for the two listed agent states.
            if(fileSystemNeedUpgrade) {
                fsSize = FotaInfo.FlashSizeEnum.FLASH_2M;

                if(agentInfo.fotaState.equals("01 01") || agentInfo.fotaState.equals("02 22")){
                    rebootRequired = true;
                    try {
                        // Replace the major version number with 0
                        String[] version = leftVersion.split("\\.");
                        version[0] = "0";
                        String v = "";

                        for(int j = 0; j < version.length; j++){
                            v = v + version[j];

                            if(j != version.length - 1){
                                v = v + ".";
                            }
                        }

                        leftVersion = v;
                    } catch (Exception e){
                        logger.e(e);
                    }
                } else {
                    rebootRequired = false;
                }
            } else {
                fsSize = FotaInfo.FlashSizeEnum.FLASH_4M;
                rebootRequired = false;
            }

            synchronized (flowLock) {
                // The second version is null because only the agent is reported.
                fotaInfo = new FotaInfo(leftVersion, null, fsSize, rebootRequired);
                logger.d(tag, "state = notify FlowLock");
                flowLock.notify();
            }
        }

        @Override
        public void onBusyChanged(boolean isBusy) {
            logger.d(tag, "function = onFileSystemTypeReceived: " + isBusy);
            // This is the only place fileSystemNeedUpgrade is set. It controls the image check in
            // startDataTransfer, the flash size in replies, and the progress mapping.
            fileSystemNeedUpgrade = isBusy;
        }

        @Override
        public void onDataChanged(DualInfo dualInfo) {

            FotaControlImpl.this.dualInfo = dualInfo;
            // The engine's own listener sets rightSide from the same channel, but it may be called
            // after this one, which would order the first FotaInfo by the side known before.
            rightSide = dualInfo.selector == 0x02;

            // With selector 0x02 the first reported version is the right one; otherwise it is the
            // left one.
            if(FotaControlImpl.this.dualInfo.selector == 0x02){
                rightVersion = FotaControlImpl.this.dualInfo.firstVersion;
                leftVersion = FotaControlImpl.this.dualInfo.secondVersion;
            } else {
                rightVersion = FotaControlImpl.this.dualInfo.secondVersion;
                leftVersion = FotaControlImpl.this.dualInfo.firstVersion;
            }

            // Both versions must be present. Otherwise no FotaInfo is built and the waiter times
            // out.
            if( leftVersion == null || rightVersion == null){
                return;
            }

            logger.d(tag, "variable = mLeftVersion: " + leftVersion);
            logger.d(tag, "variable = mRightVersion: " + rightVersion);
            logger.d(tag, "variable = agentFotaState: " + FotaControlImpl.this.dualInfo.agentFotaState);
            logger.d(tag, "variable = partnerFotaState: " + FotaControlImpl.this.dualInfo.partnerFotaState);
            logger.d(tag, "variable = FotaStatus: " + state.getFotaStatus());

            FotaInfo.FlashSizeEnum fsSize;

            if(fileSystemNeedUpgrade) {
                fsSize = FotaInfo.FlashSizeEnum.FLASH_2M;

                // A reboot is required only when both sides report the same one of the two listed
                // states.
                if(FotaControlImpl.this.dualInfo.agentFotaState.equals("01 01") && FotaControlImpl.this.dualInfo.partnerFotaState.equals("01 01") ||
                FotaControlImpl.this.dualInfo.agentFotaState.equals("03 22") && FotaControlImpl.this.dualInfo.partnerFotaState.equals("03 22")){
                    rebootRequired = true;
                    try {
                        // Replace the major version number with 0
                        String[] version = rightSide ? rightVersion.split("\\.") : leftVersion.split("\\.");
                        version[0] = "0";
                        String v = "";

                        for(int j = 0; j < version.length; j++){
                            v = v + version[j];

                            if(j != version.length - 1){
                                v = v + ".";
                            }
                        }

                        if(rightSide) rightVersion = v;
                        else leftVersion = v;
                    } catch (Exception e){
                        logger.e(e);
                    }
                } else {
                    rebootRequired = false;
                }
            } else {
                fsSize = FotaInfo.FlashSizeEnum.FLASH_4M;
                rebootRequired = false;
            }

            synchronized (flowLock) {
                // Unless rightSide changed in between, the first argument is the reply's
                // firstVersion in both selector cases, since the swap above and this choice cancel
                // out.
                fotaInfo = rightSide ? new FotaInfo(rightVersion, leftVersion, fsSize, rebootRequired) :
                        new FotaInfo(leftVersion, rightVersion, fsSize, rebootRequired);
                logger.d(tag, "state = notify FlowLock");
                flowLock.notify();
            }
        }

        @Override
        public void onStageFinished(Role role, String version) {
            logger.d(tag, "function = onFileSystemVersionReceived: role: " + role + "; version: " + version);
            if(dualTarget){
                // Without dualInfo from onDataChanged, rightSide gives the agent side. With
                // selector 0x02 an agent version is stored as right and a partner version as left;
                // otherwise the reverse.
                boolean agentRight = dualInfo != null ? dualInfo.selector == 0x02 : rightSide;
                // For example, with agentRight true, AGENT gives false and is stored as right,
                // while PARTNER gives true and is stored as left.
                if(agentRight ^ (role == Role.AGENT)){
                    leftRofsVersion = version;
                } else {
                    rightRofsVersion = version;
                }
            }

            if(!dualTarget) {
                // A single target completes with the first version received.
                synchronized (flowLock) {
                    rofsInfo = new RofsInfo(version, null);
                    logger.d(tag, "state = notify FlowLock");
                    flowLock.notify();
                }
            } else {
                // A dual reply needs both sides. One side alone leaves rofsInfo null until the 5 s
                // wait ends.
                if(leftRofsVersion != null && rightRofsVersion != null) {
                    synchronized (flowLock) {
                        // When rightSide is true, the right-side version comes first, the same
                        // ordering as FotaInfo from onDataChanged.
                        rofsInfo = rightSide ? new RofsInfo(rightRofsVersion, leftRofsVersion) :
                                new RofsInfo(leftRofsVersion, rightRofsVersion);
                        logger.d(tag, "state = notify FlowLock");
                        flowLock.notify();
                    }
                }
            }

        }

        @Override
        public void onResult(DualAction action) {
            logger.d(tag, "function = onAvailableDualActionUpdated: " + action);
            if(action == DualAction.RestoreNewFileSystem){
                // Unless a later state reply resets rebootRequired, this makes the next
                // onTransferStarted end with STATUS_REBOOT instead of starting the automatic
                // commit.
                rebootRequired = true;
                notifyFotaStatus(state.fotaStatus = FotaStatus.STATUS_READY_TO_UPDATE_FILESYSTEM);
            }
        }

        @Override
        public void onSingleAction(SingleAction action) {
            logger.d(tag, "function = onAvailableSingleActionUpdated: " + action);
            if(action == SingleAction.RestoreNewFileSystem){
                // Same effect as the dual action above, for a single target.
                rebootRequired = true;
                notifyFotaStatus(state.fotaStatus = FotaStatus.STATUS_READY_TO_UPDATE_FILESYSTEM);
            }
        }

        // The remaining callbacks ignore their reports.
        @Override
        public void onMessage(String message) {

        }

        @Override
        public void onErrorMessage(String message) {

        }

        @Override
        public void onListenerError(int messageId, int role, String message) {

        }

        @Override
        public void onWarning(String message) {

        }

        @Override
        public void onStatus(byte code, int data) {

        }
    };
}
