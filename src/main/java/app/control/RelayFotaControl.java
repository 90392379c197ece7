/*
 * Adapts a relay firmware-update engine (FotaRelayManager) to the SDK's FOTA control interface.
 * Construction picks a BLE or SPP transport from the device's preferred protocol, builds the
 * engine on it and attaches two callback objects that turn engine events into shared session state
 * and listener notifications. The public operations startDataTransfer, applyNewFirmware,
 * stopDataTransfer and requestDFUInfo each take the ReentrantLock first, so only one of them
 * drives the engine at a time. Version queries are synchronous: requestDFUInfo sends a request and
 * blocks on flowLock until the status-text callback has collected the needed versions or the wait
 * times out. Agent and partner progress is folded into one 0–100 value, and each status change
 * goes to the listener given to startDataTransfer and then to every registered listener, with the
 * flags flowStarted, flowLocked and fotaStatus kept on the shared SdkManager.
 */
package app.control;

import util.Streams;
import android.os.Handler;

import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.ota.LorvevelFOTAControl;
import com.lorvevel.sdk.api.ota.FotaInfo;
import com.lorvevel.sdk.api.ota.FotaSettings;
import com.lorvevel.sdk.api.ota.RofsInfo;
import com.lorvevel.sdk.api.utils.ChipType;
import com.lorvevel.sdk.api.utils.ConnectionProtocol;
import com.lorvevel.sdk.api.utils.FotaStatus;

import app.fota.FotaEvents;
import app.fota.FotaListener;
import app.fota.FotaManager;
import app.fota.FotaRelayManager;
import app.fota.FotaStatus2;
import link.BleLink;
import link.SppLink;
import link.Transport;
import lorvevel.LorvevelLinker;
import app.role.Role;
import util.ByteUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class RelayFotaControl implements LorvevelFOTAControl {
    public String tag = "AB1568RelayFotaControl";
    public LorvevelLogger logger = LorvevelLogger.getInstance();
    /**
     * Used as both the lock wait and the flowLock wait in requestDFUInfo, so a version query can
     * block for up to about twice this long.
     */
    public final int timeoutMs = 5000;
    public Transport connection;
    public LorvevelDevice device;
    /**
     * Shared session object; the engine callbacks and the public operations both write its
     * flowStarted, flowLocked and fotaStatus fields.
     */
    public SdkManager state;
    public DeviceConnector deviceProvider;
    public LorvevelLinker config;
    public FotaInfo dfuInfo;
    /**
     * Listeners added through registerOTAStatusListener; iteration and changes happen inside
     * synchronized blocks on this queue so a notification pass never overlaps a register or
     * unregister.
     */
    public ConcurrentLinkedQueue<LorvevelFOTAControl.LorvevelFOTAStatusListener> statusListeners;
    /**
     * Per-transfer listener handed to startDataTransfer; it is notified before the registered
     * listeners and is replaced on every start.
     */
    public LorvevelFOTAControl.LorvevelFOTAStatusListener statusListener;
    /**
     * Serialises the public operations; each tries once without waiting and then waits up to a
     * fixed timeout, giving up silently if both attempts fail.
     */
    public ReentrantLock lock;
    /**
     * Set by the engine's enabled-changed callback; decides which sender's version is stored as
     * agentInfo and the argument order of the built FotaInfo.
     */
    public boolean rightSide;
    public String agentInfo;
    public String partnerInfo;
    /**
     * Combined progress 0–100 computed by updateProgress; reset to 0 only when a transfer starts.
     */
    public int progress;
    /**
     * True after construction; startDataTransfer sets it from the requested target, and
     * requestDFUInfo(target) forces it to false until the next start.
     */
    public boolean dualTarget;
    /**
     * Monitor pairing the wait in requestDFUInfo with the notify calls in onStatusText and
     * stopDataTransfer.
     */
    public Object flowLock;
    public FotaRelayManager transferFlow;
    /**
     * Handed to the engine as its retry limit on every start; the three-argument constructor
     * overrides the default of 1.
     */
    public int targetMode;
    public FotaListener flowListener;
    public FotaEvents channelListener;
    public FotaManager flowController;

    /**
     * Fields and listeners are set up before initDevice and initFlow because initFlow registers
     * both listeners and initDevice reads deviceProvider, so state and deviceProvider must already
     * be assigned.
     */
    public RelayFotaControl(SdkManager connectionContext, DeviceConnector connectionFactory) {
        lock = new ReentrantLock();
        rightSide = false;
        progress = 0;
        dualTarget = true;
        flowLock = new Object();
        targetMode = 1;

        // Receives transfer lifecycle events from the engine and maps each to a shared-state
        // change plus a listener notification.
        flowListener = new FotaListener() {
            @Override
            public void onProgressChanged(int cur, Role role) {
                updateProgress(cur, role);
            }

            @Override
            public void onDeviceRebooted() {
                logger.d(tag, "function = onDeviceRebooted");
                // A reboot after the transfer ends the session as a success and releases both
                // shared flags.
                state.flowStarted = false;
                state.flowLocked = false;
                state.fotaStatus = FotaStatus.STATUS_SUCCEED;
                notifyStatus(state.fotaStatus);
            }

            @Override
            public void onFailed(FotaStatus2 errorEnum) {
                logger.d(tag, "function = onFailed: errorEnum: " + errorEnum);
                state.flowStarted = false;
                state.flowLocked = false;
                // Clears the engine's file paths so a later start has to supply new ones.
                setFirmwarePaths(null);
                // The engine error is converted by passing its ordinal to FotaStatus.getEnum, so
                // the reported status depends on the declaration order of FotaStatus2.
                state.fotaStatus = FotaStatus.getEnum(errorEnum.ordinal());
                notifyStatus(state.fotaStatus);
            }

            @Override
            public void onTransferCompleted() {
                logger.d(tag, "function = onTransferCompleted");
                // Listeners see 100 here regardless of the last value updateProgress produced;
                // flowStarted is left as it was, since only the reboot or failure callbacks clear
                // it.
                notifyProgress(100);
                state.flowLocked = false;
                state.fotaStatus = FotaStatus.STATUS_REBOOT;
                notifyStatus(state.fotaStatus);
            }

            @Override
            public void onRhoCompleted() {
                logger.d(tag, "function = onRhoCompleted");
            }

            @Override
            public void onRhoNotification() {
                logger.d(tag, "function = onRhoNotification");
                // Only this callback sets flowStarted to true; the public operations only ever
                // clear it.
                state.flowStarted = true;
            }

            @Override
            public void onTransferStarted() {

            }

            @Override
            public void onCompleted() {
                logger.d(tag, "function = onCompleted");
            }
        };
        // Receives version and side information from the engine; only the side change and the
        // status-text callback act on it.
        channelListener = new FotaEvents() {
            @Override
            public void onEnabledChanged(boolean receiverSide) {
                logger.d(tag, "function = onAgentChannelReceived: isRightSide: " + receiverSide);
                rightSide = receiverSide;
            }

            @Override
            public void onVersionReceived(String version) {

            }

            @Override
            public void onErrorMessage(String version) {

            }

            @Override
            public void onStatusCode(byte sender, int battery) {

            }

            @Override
            public void onDetailedStatus(byte sender, String version, int battery) {

            }

            @Override
            public void onStatusText(byte sender, String version) {
                // Because && binds tighter than ||, the agent slot takes the sender AGENT when the
                // device is not on the right side, or the sender PARTNER when it is; for example,
                // with rightSide true a PARTNER reply is stored as agentInfo.
                if (sender == Role.AGENT.getId() && !rightSide || sender == Role.PARTNER.getId() && rightSide)
                    agentInfo = version;
                else
                    partnerInfo = version;
                // In single-target mode the first reply is enough, so the waiter is woken with
                // that version alone.
                if (!dualTarget) {
                    synchronized (flowLock) {
                        dfuInfo = new FotaInfo(version, null);
                        logger.d(tag, "state = notify FlowLock");
                        flowLock.notify();
                    }
                }
                else if (agentInfo != null && partnerInfo != null) {
                    synchronized (flowLock) {
                        if(rightSide)
                            dfuInfo = new FotaInfo(partnerInfo, agentInfo);
                        else
                            dfuInfo = new FotaInfo(agentInfo, partnerInfo);
                        logger.d(tag, "state = notify FlowLock");
                        // notify must be called while holding flowLock; it wakes the thread
                        // blocked in requestDFUInfo, which then reads dfuInfo.
                        flowLock.notify();
                    }
                }
            }

            @Override
            public void onShortStatus(byte sender, short battery) {

            }

            @Override
            public void onInfoMessage(String version) {

            }
        };
        this.state = connectionContext;
        this.deviceProvider = connectionFactory;

        initDevice();
        initFlow();
    }

    /**
     * Behaves like the two-argument constructor, except the engine's retry limit comes from the
     * caller's targetMode instead of 1.
     */
    public RelayFotaControl(SdkManager connectionContext, DeviceConnector connectionFactory, int targetMode) {
        lock = new ReentrantLock();
        rightSide = false;
        progress = 0;
        dualTarget = true;
        flowLock = new Object();
        this.targetMode = targetMode;

        // Same engine callbacks as in the other constructor: progress folding, success on reboot,
        // and path reset plus mapped error status on failure.
        flowListener = new FotaListener() {
            @Override
            public void onProgressChanged(int cur, Role role) {
                updateProgress(cur, role);
            }

            @Override
            public void onDeviceRebooted() {
                logger.d(tag, "function = onDeviceRebooted");
                state.flowStarted = false;
                state.flowLocked = false;
                state.fotaStatus = FotaStatus.STATUS_SUCCEED;
                notifyStatus(state.fotaStatus);
            }

            @Override
            public void onFailed(FotaStatus2 errorEnum) {
                logger.d(tag, "function = onFailed: errorEnum: " + errorEnum);
                state.flowStarted = false;
                state.flowLocked = false;
                setFirmwarePaths(null);
                state.fotaStatus = FotaStatus.getEnum(errorEnum.ordinal());
                notifyStatus(state.fotaStatus);
            }

            @Override
            public void onTransferCompleted() {
                logger.d(tag, "function = onTransferCompleted");
                notifyProgress(100);
                state.flowLocked = false;
                state.fotaStatus = FotaStatus.STATUS_REBOOT;
                notifyStatus(state.fotaStatus);
            }

            @Override
            public void onRhoCompleted() {
                logger.d(tag, "function = onRhoCompleted");
            }

            @Override
            public void onRhoNotification() {
                logger.d(tag, "function = onRhoNotification");
                state.flowStarted = true;
            }

            @Override
            public void onTransferStarted() {

            }

            @Override
            public void onCompleted() {
                logger.d(tag, "function = onCompleted");
            }
        };
        // Same relay callbacks as in the other constructor; onStatusText fills agentInfo or
        // partnerInfo and wakes the waiting version query.
        channelListener = new FotaEvents() {
            @Override
            public void onEnabledChanged(boolean receiverSide) {
                logger.d(tag, "function = onAgentChannelReceived: isRightSide: " + receiverSide);
                rightSide = receiverSide;
            }

            @Override
            public void onVersionReceived(String version) {

            }

            @Override
            public void onErrorMessage(String version) {

            }

            @Override
            public void onStatusCode(byte sender, int battery) {

            }

            @Override
            public void onDetailedStatus(byte sender, String version, int battery) {

            }

            @Override
            public void onStatusText(byte sender, String version) {
                // Same side-based classification as above: AGENT without rightSide, or PARTNER
                // with it, goes to agentInfo.
                if (sender == Role.AGENT.getId() && !rightSide || sender == Role.PARTNER.getId() && rightSide)
                    agentInfo = version;
                else
                    partnerInfo = version;
                if (!dualTarget) {
                    synchronized (flowLock) {
                        dfuInfo = new FotaInfo(version, null);
                        logger.d(tag, "state = notify FlowLock");
                        flowLock.notify();
                    }
                }
                else if (agentInfo != null && partnerInfo != null) {
                    synchronized (flowLock) {
                        if(rightSide)
                            dfuInfo = new FotaInfo(partnerInfo, agentInfo);
                        else
                            dfuInfo = new FotaInfo(agentInfo, partnerInfo);
                        logger.d(tag, "state = notify FlowLock");
                        flowLock.notify();
                    }
                }
            }

            @Override
            public void onShortStatus(byte sender, short battery) {

            }

            @Override
            public void onInfoMessage(String version) {

            }
        };
        this.state = connectionContext;
        this.deviceProvider = connectionFactory;
        this.targetMode = targetMode;

        initDevice();
        initFlow();
    }

    @Override
    public final int getCurrentProgress() {
        // Returns the last combined value from updateProgress, not the engine's raw per-role
        // value.
        return progress;
    }

    @Override
    public final void destroy() {
        logger.d(tag, "function = destroy-begin");
        // Tears down only the engine; listener collections and shared state are left untouched.
        transferFlow.destroy();
        logger.d(tag, "function = destroy-end");
    }

    @Override
    public final RofsInfo requestROFSVersion(FotaSettings.FotaTargetEnum target) {
        // ROFS version queries are not supported here and always return null.
        return null;
    }

    @Override
    public final boolean applyNewFirmware(int target) {
        logger.d(tag, "function = applyNewFirmware-begin");
        boolean result = false;
        try {
            // tryLock() succeeds at once if the lock is free; otherwise the timed attempt waits up
            // to 10 s, and if that also fails the method returns false without changing state.
            if (lock.tryLock() || lock.tryLock(10000, TimeUnit.MILLISECONDS)) {
                // Marks the session busy and not started before asking the engine to commit the
                // given target.
                state.flowLocked = true;
                state.flowStarted = false;
                applyFirmware(target);
                result = true;
            }
        } catch (Exception e) {
            logger.e(e);
            // Failures are only recorded in the shared status; no listener is notified from here.
            state.fotaStatus = FotaStatus.EXCEPTION;
        } finally {
            // The guard keeps unlock from throwing IllegalMonitorStateException when the lock was
            // never acquired because of a timeout or interruption.
            if (lock.isHeldByCurrentThread()) lock.unlock();
        }
        logger.d(tag, "function = applyNewFirmware-end");
        return result;
    }

    @Override
    public final FotaStatus getOTAStatus() {
        return state.fotaStatus;
    }

    @Override
    public final FotaInfo requestDFUInfo(FotaSettings.FotaTargetEnum target) {
        // The target value is ignored; clearing dualTarget makes the query ask for a single
        // version and wake on the first reply.
        dualTarget = false;
        return requestDFUInfo();
    }

    @Override
    public final void unregisterOTAStatusListener(LorvevelFOTAControl.LorvevelFOTAStatusListener lorvevelFOTAStatusListener) {
        logger.d(tag, "function = unregisterOTAStatusListener-begin");
        synchronized (statusListeners) {
            // Removing a listener that was never registered is a no-op.
            if (statusListeners.contains(lorvevelFOTAStatusListener)) statusListeners.remove(lorvevelFOTAStatusListener);
        }
        logger.d(tag, "function = unregisterOTAStatusListener-end");
    }

    @Override
    public final boolean stopDataTransfer() {
        logger.d(tag, "function = stopDataTransfer-begin");
        // requestDFUInfo keeps the ReentrantLock while it waits on flowLock, so the pending query
        // is woken first; otherwise the lock below could not be taken until that wait timed out.
        synchronized (flowLock) {
            logger.d(tag, "state = notify FlowLock");
            flowLock.notify();
        }
        boolean result = false;
        try {
            if (lock.tryLock() || lock.tryLock(10000, TimeUnit.MILLISECONDS)) {
                // The engine cancels the transfer; the status change is expected to come back
                // through the failure callback.
                cancelFlow();
                result = true;
            }
        } catch (Exception e) {
            logger.e(e);
            state.fotaStatus = FotaStatus.EXCEPTION;
        } finally {
            if (lock.isHeldByCurrentThread()) lock.unlock();
        }
        logger.d(tag, "function = stopDataTransfer-end");
        return result;
    }

    // Walks the tag/length header of a firmware file up to the IC name;
    // returns 1 if it contains the target, 0 if not, -1 if it could not be read.
    public final int scanFileFor(String filePath, String target) {
        FileInputStream is = null;
        byte[] fileContent;
        try {
            File file = new File(filePath);
            is = new FileInputStream(file);
            // Only the first 4096 bytes are read; a shorter file leaves the rest of the buffer
            // zero.
            fileContent = new byte[4096];

            is.read(fileContent);
        } catch (Exception e) {
            logger.e(e);
            Streams.close(is);
            return -1;
        }
        String keyName = null;
        try {
            // Records start at offset 256, each a 2-byte tag of which only the first byte is
            // compared, followed by a 2-byte length; for example, a tag of 19 with length 8 at
            // offset 256 moves i from 256 to 258, to 260, then past the body to 268.
            for (int i = 256; i < 4096; ) {
                byte[] fileType = Arrays.copyOfRange(fileContent, i, i + 2);
                i += fileType.length;

                byte[] lengthBuf = Arrays.copyOfRange(fileContent, i, i + 2);
                i += lengthBuf.length;
                // The two length bytes are passed to bytesToShort with the second byte first.
                short length = ByteUtils.bytesToShort(lengthBuf[1], lengthBuf[0]);
                if (FileTag.PackageInfo.getValue() == fileType[0]) {
                    i += length;
                } else if (FileTag.VersionInfo.getValue() == fileType[0]) {
                    i += length;
                } else if (FileTag.MoverInfo.getValue() == fileType[0]) {
                    // Mover records ignore the 2-byte length and instead carry a 4-byte count of
                    // 12-byte entries; a count of 3 skips 4 + 36 bytes.
                    lengthBuf = Arrays.copyOfRange(fileContent, i, i + 4);
                    i += lengthBuf.length;
                    i += ByteUtils.bytesToInt(lengthBuf) * 12;
                } else if (FileTag.MoverSHA.getValue() == fileType[0]) {
                    // SHA records use the same count layout but with 32-byte entries, so a count
                    // of 2 skips 4 + 64 bytes.
                    lengthBuf = Arrays.copyOfRange(fileContent, i, i + 4);
                    i += lengthBuf.length;
                    i += ByteUtils.bytesToInt(lengthBuf) * 32;
                } else if (FileTag.IC_name.getValue() == fileType[0] || FileTag.FW_name.getValue() == fileType[0]) {
                    // Only the tag 32 record yields a name; tag 33 records are skipped by their
                    // length and the walk continues.
                    if (fileType[0] == 32) {
                        byte[] keyNameBuffer = Arrays.copyOfRange(fileContent, i, i + length);
                        // Upper-casing makes the later contains test match the upper-case marker
                        // strings that setFirmwarePaths passes.
                        keyName = ByteUtils.bytesToString(keyNameBuffer, (byte) 0).toUpperCase();
                        break;
                    }
                    i += length;
                } else {
                    // An unknown tag ends the walk with no name found, which leads to a result of
                    // -1.
                    break;
                }
            }
        } catch (Exception e) {
            // Reads beyond the buffer or malformed lengths that make Arrays.copyOfRange throw end
            // up here and report -1.
            logger.e(e);
            Streams.close(is);
            return -1;
        }
        // -1 means no name record was found; callers that test for != 0 treat that the same as a
        // match.
        int result = -1;
        if (keyName != null) {
            try {
                // String.contains throws on a null target, which lands in the catch below and
                // yields 0.
                result = keyName.contains(target) ? 1 : 0;
            } catch (Exception e) {
                logger.e(e);
                Streams.close(is);
                return 0;
            }
        }
        try {
            is.close();
        } catch (Exception e2) {
            logger.e(e2);
        }
        return result;
    }

    public final void cancelFlow() {
        transferFlow.cancel();
    }

    /**
     * Forwards the target unchanged to the engine's commit step.
     */
    public final void applyFirmware(int target) {
        transferFlow.startCommitProcess(target);
    }

    @Override
    public final LorvevelDevice getDevice() {
        return device;
    }

    public final void startInfoRequest() {
        // A dual-target request waits for both versions, so it asks for both.
        if (dualTarget) {
            transferFlow.getTwsFwVersion();
        } else {
            transferFlow.getSingleFwVersion();
        }
    }

    /**
     * Depends on config, connection and device prepared by initDevice, so it must run after it;
     * both callback objects are attached here once for the object's lifetime.
     */
    public final void initFlow() {
        transferFlow = new FotaRelayManager(config, connection);
        transferFlow.initConnection(device.getTargetAddr());
        transferFlow.addListener(flowListener);
        transferFlow.addRelayListener(channelListener);
    }

    /**
     * A null settings object clears the engine's paths and returns true; otherwise both paths are
     * checked against chip markers and false means a mismatch.
     */
    public final boolean setFirmwarePaths(FotaSettings fotaSettings) {
        boolean ready = true;
        if (fotaSettings == null) {
            logger.d(tag, "state = doMgrSetFilePath: fotaSettings is null");
            transferFlow.setFilePaths(null, null);
        } else {
            String leftSide = fotaSettings.getLeftBinFilePath();
            String rightSide = fotaSettings.getRightBinFilePath();

            final String curChip = state.chipName;

            String leftChip;
            String rightChip;
            // The chip type on the shared state selects the pair of marker strings the left and
            // right files are checked for; any other type uses the default pair.
            if(state.chipType == ChipType.AB158x_DUAL) {
                leftChip = "DUAL_CHIP_BT";
                rightChip = "DUAL_CHIP_ULL";
            }
            else if(state.chipType == ChipType.AB157x_DUAL) {
                leftChip = "DUAL_CHIP_SLAVE";
                rightChip = "DUAL_CHIP_MASTER";
            }
            else {
                leftChip = "AB1565_DUAL_CHIP";
                rightChip = "AB1568_DUAL_CHIP";
            }

            transferFlow.setFilePaths(leftSide, rightSide);

            // Only an explicit 0 from scanFileFor fails a candidate, so an unreadable file or one
            // without a name record passes; the left file must match the current chip name or the
            // left marker, and the right file the generic dual marker, the right marker or the
            // left marker.
            if((scanFileFor(leftSide, curChip) !=0 || scanFileFor(leftSide, leftChip) != 0) &&
                    (scanFileFor(rightSide, "DUAL_CHIP") != 0 || scanFileFor(rightSide, rightChip) != 0 ||
                            scanFileFor(rightSide, leftChip) != 0))
                transferFlow.setFilePaths(leftSide, rightSide);
            else
                ready = false;
        }

        return ready;
    }

    /**
     * Resets progress so updateProgress accepts new values, then re-targets the connection and
     * applies the retry limit before starting with the current dualTarget.
     */
    public final void startTransfer(int batteryThreshold, boolean background, boolean adaptive, int partialReadLengthKb) {
        progress = 0;
        transferFlow.initConnection(device.getTargetAddr());
        transferFlow.setRetryLimit(targetMode);
        transferFlow.startFota(batteryThreshold, background, dualTarget, adaptive, partialReadLengthKb);
    }

    /**
     * Chooses the transport from the device's preferred protocol: BLE or LEA get a BLE link with
     * the related device's MAC and an MTU argument of 0, and any other protocol uses SPP.
     */
    public final void initDevice() {
        device = deviceProvider.getDevice();
        config = deviceProvider.getConnectionFactory();
        // A fresh queue is created here, so any listener registered before a call to this method
        // would be dropped.
        statusListeners = new ConcurrentLinkedQueue<>();
        if (device.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_BLE
                || device.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_LEA) {
            BleLink bleConnection = new BleLink(device.getTargetAddr());
            bleConnection.setRelatedMac(device.getRelatedDeviceMAC());
            bleConnection.setGattMtu(0);
            connection = bleConnection;
        } else {
            SppLink sppConnection = new SppLink(device.getTargetAddr());
            connection = sppConnection;
        }
    }

    public final void notifyProgress(int curProgress) {
        // The field is read once into a local so the null check and the call see the same listener
        // even if startDataTransfer replaces it meanwhile.
        LorvevelFOTAControl.LorvevelFOTAStatusListener listener = statusListener;
        if (listener != null)
            listener.onFotaProgressChanged(curProgress);

        // A listener that is both passed to startDataTransfer and registered is called twice per
        // event.
        synchronized (statusListeners) {
            for (LorvevelFOTAControl.LorvevelFOTAStatusListener item : statusListeners)
                item.onFotaProgressChanged(curProgress);
        }
    }

    public final void notifyStatus(FotaStatus curStatus) {
        LorvevelFOTAControl.LorvevelFOTAStatusListener listener = statusListener;
        if (listener != null)
            listener.onFotaStatusChanged(curStatus);

        synchronized (statusListeners) {
            for (LorvevelFOTAControl.LorvevelFOTAStatusListener item : statusListeners)
                item.onFotaStatusChanged(curStatus);
        }
    }

    // The agent's progress fills the first half, the partner's the second half.
    public final void updateProgress(int cur, Role role) {
        // Once the combined value reaches 100, later updates are ignored until startTransfer
        // resets it; an agent report of 100 while the total is still 0 is also skipped.
        if (progress == 100) logger.d(tag, "state = TotalProgress is 100 so skip");
        else if (role != Role.AGENT || progress != 0 || cur != 100) {
            // In dual mode each role fills half the range: agent 40 gives 20, partner 40 gives 20
            // + 50 = 70; in single mode the raw value is used.
            progress = dualTarget ? cur / 2 : cur;
            if (role == Role.PARTNER)
                progress += 50;
            notifyProgress(progress);
        }
    }

    @Override
    public final void registerOTAStatusListener(LorvevelFOTAControl.LorvevelFOTAStatusListener lorvevelFOTAStatusListener) {
        logger.d(tag, "function = registerOTAStatusListener-begin");
        synchronized (statusListeners) {
            // Registering the same listener twice keeps a single entry.
            if (!statusListeners.contains(lorvevelFOTAStatusListener))
                statusListeners.add(lorvevelFOTAStatusListener);
        }
        logger.d(tag, "function = registerOTAStatusListener-end");
    }

    @Override
    public final boolean startDataTransfer(FotaSettings fotaSettings, LorvevelFOTAStatusListener lorvevelFOTAStatusListener) {
        logger.d(tag, "function = startDataTransfer-begin");
        logger.d(tag, "variable = FotaMode: " + fotaSettings.getFotaMode());
        logger.d(tag, "variable = BatteryLevelThrd: " + fotaSettings.getBatteryLevelThrd());
        boolean started = false;
        try {
            if (lock.tryLock() || lock.tryLock(10000, TimeUnit.MILLISECONDS)) {
                state.flowStarted = false;
                statusListener = lorvevelFOTAStatusListener;
                // Any target other than Dual runs a single-side transfer and a single-side
                // progress scale.
                dualTarget = fotaSettings.getFotaTarget() == FotaSettings.FotaTargetEnum.Dual;

                boolean backgroundProgram;
                boolean adaptiveProgram;
                // Background mode runs the transfer in the background only, Adaptive sets both
                // flags, and every other mode sets neither.
                switch (fotaSettings.getFotaMode()) {
                    case Background:
                        adaptiveProgram = false;
                        backgroundProgram = true;
                        break;
                    case Adaptive:
                        backgroundProgram = true;
                        adaptiveProgram = true;
                        break;
                    default:
                        backgroundProgram = false;
                        adaptiveProgram = false;
                        break;
                }
                // A failed file check leaves the engine idle and records a start failure, which is
                // still reported to listeners below.
                if (!setFirmwarePaths(fotaSettings)) {
                    state.flowLocked = false;
                    state.fotaStatus = FotaStatus.FOTA_START_FAIL;
                } else {
                    state.flowLocked = true;
                    state.fotaStatus = FotaStatus.STATUS_STARTED;
                    startTransfer(fotaSettings.getBatteryLevelThrd(), backgroundProgram, adaptiveProgram, fotaSettings.getPartialReadFlashLengthKB());
                    started = true;
                }

                // The notification is posted to the app's main looper, so listeners receive it on
                // the main thread after this method has released the lock.
                Handler handler = new Handler(deviceProvider.getConnectionFactory().getAppContext().getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The status is read when the runnable runs, not when it is posted, so an
                        // engine callback in between can change what is reported.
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
        logger.d(tag, "function = startDataTransfer-end");
        return started;
    }

    @Override
    public void preTransferInit() {

    }

    @Override
    public void postTransferCleanup() {

    }

    @Override
    public final FotaInfo requestDFUInfo() {
        logger.d(tag, "function = requestDFUInfo-begin");
        try {
            if (lock.tryLock() || lock.tryLock(timeoutMs, TimeUnit.MILLISECONDS)) {
                // Sending the request while holding flowLock means a reply cannot call notify
                // before the wait starts; the callback blocks on flowLock until wait releases it.
                synchronized (flowLock) {
                    dfuInfo = null;
                    agentInfo = null;
                    partnerInfo = null;
                    startInfoRequest();
                    logger.d(tag, "state = FlowLock with timeout 5s");
                    flowLock.wait(timeoutMs);
                }
            }
        } catch (Exception e) {
            logger.e(e);
            state.fotaStatus = FotaStatus.EXCEPTION;
        } finally {
            if (lock.isHeldByCurrentThread()) lock.unlock();
        }
        logger.d(tag, "function = requestDFUInfo-end");
        // Returns null after a timeout; if the lock could not be taken, the value from an earlier
        // query is returned unchanged.
        return this.dfuInfo;
    }

    /**
     * Tag byte values for the firmware header records; scanFileFor compares them with the first
     * byte of each record tag.
     */
    public enum FileTag {
        PackageInfo(17),
        MoverInfo(18),
        VersionInfo(19),
        MoverSHA(20),
        IC_name(32),
        FW_name(33);

        private int mValue;

        FileTag(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }
}
