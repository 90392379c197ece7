/*
 * Drives a single or dual (agent plus partner) firmware update on top of FotaManager and reports
 * it to FotaExListeners through its own FotaExListenerManager. startFota or startWithBuffer resets
 * state, connects or, when already connected, queries device states; the single or dual
 * history-state handlers then pick the next step, and notifyDualAction or executeSingleAction runs
 * it on the main looper after one second. The fields actingDualAction, actingSingleAction,
 * commitInProgress, autoRetry and isAgentRightSide are shared by these steps and decide whether a
 * step repeats, resets or starts. reportStageProgress maps per-stage counts onto a 0 to 100 scale
 * via calcProgressRange.
 */
package lorvevel.fota;

import android.os.Handler;

import app.command.TwsCheckStage;
import app.command.TwsFinalizeStage;
import app.role.Role;

import fota.base.BaseCommand;
import fota.base.FotaTask;

import util.ByteUtils;

import fota.race.VerifyCommand;

import host.BtLinkSession;
import host.HostStateListener;

import fota.command.ProgramStage;
import fota.command.FinalizeStage;

import fota2.FotaRecoveryStep;
import fota2.FotaStatus2;
import fota2.FotaStep;

import link.BleLink;
import link.SppLink;
import link.Transport;

import lorvevel.LorvevelLinker;

import java.util.HashMap;

/**
 * FOTA manager that reports overall progress, stage results and errors to FotaExListeners.
 */
public class FotaExManager extends FotaManager {
    // Data
    public boolean isAgentRightSide;
    /**
     * Image path for the agent when it is the right side; notifyDualAction swaps it with
     * partnerFilePath when the agent is on the left.
     */
    public String filePath;
    public String partnerFilePath;
    /**
     * Byte images are used only when either path is null; paths win when all are set.
     */
    public byte[] binaryFile;
    public byte[] partnerBinaryFile;
    /**
     * Last dual step started; a repeated StartFota is ignored while this is StartFota, and
     * progress is forwarded only while it is StartFota or TwsCommit.
     */
    public FotaStep actingDualAction = FotaStep.UNKNOWN;
    public FotaRecoveryStep actingSingleAction = FotaRecoveryStep.UNKNOWN;

    // Object
    public FotaExListenerManager listenerMgr = new FotaExListenerManager();
    /**
     * Set once by the constructor; startWithBuffer takes its own device argument and does not
     * update this field.
     */
    public Transport device;

    // Listener
    public FotaListener fotaListener = new FotaListener() {
        // Stores the side first so a later StartFota can order the two images, then passes it on
        // to the ex listeners.
        @Override
        public void onAgentSide(boolean rightSide) {
            isAgentRightSide = rightSide;
            logger.d("LorvevelFotaMgrEx", "onAgentChannelReceived: mIsAgentRightSide = " + isAgentRightSide);
            listenerMgr.notifyAgentSide(isAgentRightSide);
        }

        @Override
        public void onLog(String text) {
        }

        @Override
        public void onStarted(String address) {
        }

        @Override
        public void onDataReceived(byte group, int code) {
        }

        // A finish from the base manager reaches ex listeners as an INTERRUPTED error;
        // FotaListenerManager.notifyInterruptedMessage is one caller that delivers through
        // onFinished.
        @Override
        public void onFinished(String address) {
            listenerMgr.notifyErrorType(FotaStatus2.INTERRUPTED);
        }

        // The message text is dropped; only the two ordinals are passed on.
        @Override
        public void onError(int stageEnum, int errorEnum, String message) {
            listenerMgr.notifyError(stageEnum, errorEnum);
        }

        @Override
        public void onPayload(byte group, String data, int code) {
        }

        @Override
        public void onResponse(byte group, String code) {
        }

        @Override
        public void onInterrupted() {
        }

        @Override
        public void onSingleAction(FotaRecoveryStep action) {
        }

        // Becomes a BATTERY_LOW error with FotaCommand.Unknown as the action.
        @Override
        public void onBatteryLow() {
            listenerMgr.notifyErrorType(FotaStatus2.BATTERY_LOW);
        }

        @Override
        public void onDualAction(FotaStep action) {
        }

        @Override
        public void onFilePath(String name) {
        }
    };

    /**
     * @param address
     * @param linker
     * @param device
     */
    public FotaExManager(String address, LorvevelLinker linker, Transport device) {
        // The bridge listener is registered only after the base class is built, under the same tag
        // used for logging.
        super(address, linker);
        this.device = device;
        registerCallback("LorvevelFotaMgrEx", fotaListener);
    }

    /**
     * Description: to add external fota listener
     *
     * @param tag
     * @param listener
     */
    public final void addFotaListener(String tag, FotaExListener listener) {
        listenerMgr.addListener(tag, listener);
    }

    @Override
    public final void onSingleHistoryState() {
        // Runs once the single-device history state is known; either confirms a finished transfer
        // or moves on to starting the update.
        logger.d("LorvevelFotaMgrEx", "handleQueriedStates()");
        logger.d("LorvevelFotaMgrEx", "mHistoryState= " + historyState);

        // 529: the image has already been transferred
        if (historyState == 529) {
            startPingTimer();
            // notify the stage result upper layer
            listenerMgr.notifyTransferCompleted();
        } else {
            executeSingleAction();
        }
    }

    @Override
    public final void onDualHistoryState() {
        logger.d("LorvevelFotaMgrEx", "handleTwsQueriedStates()");
        logger.d("LorvevelFotaMgrEx", "mAgentFotaState= " + agentQueryState);
        logger.d("LorvevelFotaMgrEx", "mPartnerFotaState= "
                + partnerQueryState);

        // Since && binds tighter than ||, this test fails, and the code falls to StartFota, when
        // the agent is 65535 with the partner 65535 or 785, or the agent is 257 with the partner
        // 257 or 785. Otherwise only an agent state of 785 gets special handling; any other agent
        // state also falls to StartFota.
        if ((agentQueryState != 65535 || partnerQueryState != 65535 && partnerQueryState != 785)
                && (agentQueryState != 257 || partnerQueryState != 257 && partnerQueryState != 785)) {
            if (agentQueryState == 785) {
                if (partnerQueryState == 785) {
                    // With both sides at 785, the first pass starts the FOTA; a later pass, once
                    // StartFota is already acting, starts the ping timer and moves to TwsCommit
                    // instead.
                    if (actingDualAction != FotaStep.StartFota) {
                        notifyDualAction(FotaStep.StartFota);
                        return;
                    }
                    startPingTimer();
                    notifyDualAction(FotaStep.TwsCommit);
                } else {
                    // notify the stage result upper layer
                    fotaRunning = true;
                    notifyDualAction(FotaStep.RoleSwitch);
                }
                return;
            }
        }
        // every other state combination starts the FOTA
        notifyDualAction(FotaStep.StartFota);
    }

    /*================================================*
     * Override methods
     *================================================*/

    /**
     * Overriding method for reportStageProgress, calculates total fota progress
     * for each stage.
     *
     * @param role     agent or partner.
     * @param stage    for calculating progress of stage.
     * @param req
     * @param progress
     */
    @Override
    public final void reportStageProgress(Role role, FotaTask stage,
                                          int req, int progress) {
        // A negative start means the stage has no slot in the overall bar, so nothing is reported.
        ProgressRange range = calcProgressRange(stage);
        int start = range.start;
        int interval = range.span;

        if (start < 0)
            return;

        if (stage instanceof TwsCheckStage) {
            // Rewrites req as firstPhaseCount minus (progress minus req), so the local fraction
            // falls as more items remain. Example with firstPhaseCount 3, progress 10 and req 8:
            // req becomes 1, the fraction is 1/3, and with range 0..75 the overall value is 25.
            req += (BaseCommand.firstPhaseCount - progress);
            progress = BaseCommand.firstPhaseCount;
        } else if (stage instanceof TwsFinalizeStage) {
            req += (BaseCommand.secondPhaseCount - progress);
            progress = BaseCommand.secondPhaseCount;
        } else if (stage instanceof ProgramStage) {
            req += (BaseCommand.firstPhaseCount - progress);
            progress = BaseCommand.firstPhaseCount;
        } else if (stage instanceof FinalizeStage) {
            req += (BaseCommand.secondPhaseCount - progress);
            progress = BaseCommand.secondPhaseCount;
        }

        float localProgress = (float) req / (float) progress;
        float relativeProgress = (float) start + (float) interval
                * localProgress;

        // The cast truncates, so 74.9 becomes 74; the full 100 only appears when a verify stage
        // finishes or a commit step reports it.
        int overallProgress = (int) relativeProgress;
        logger.d("LorvevelFotaMgrEx", "over-all progress: " + overallProgress
                + ", " + stage.getClass().getSimpleName());
        // Progress from other steps, such as a role switch, is calculated and logged but not sent
        // to listeners.
        if (actingDualAction == FotaStep.StartFota
                || actingDualAction == FotaStep.TwsCommit
                || actingSingleAction == FotaRecoveryStep.StartFota) {
            listenerMgr.notifyProgress(role, overallProgress);
        }
    }

    /*================================================*
     * External API
     *================================================*/

    /**
     * This method calculate progress range for each task.
     */
    public final ProgressRange calcProgressRange(FotaTask task) {
        ProgressRange range;
        int start;
        int interval;
        // firstPhaseCount must exceed this value for the first-phase stages to get a range and for
        // startRatio to be computed.
        final int SAVE_LAST_REPORT = 1;

        // The first two phases share 0..99; VerifyCommand alone takes the last point, 99..100.
        int remainedProgress = 99; // remained progress range for each task.
        int startRatio = 0;
        if (BaseCommand.firstPhaseCount > SAVE_LAST_REPORT) {
            // Splits the 99 points by the two phase counts, truncated to an int. Example:
            // firstPhaseCount 2 and secondPhaseCount 1 give 66.67, so startRatio is 66; check or
            // program stages get 0..66 and finalize stages 66..99.
            startRatio = (int) ((float) BaseCommand.firstPhaseCount / (BaseCommand.secondPhaseCount + (float) BaseCommand.firstPhaseCount) * 100);
        }

        // When firstPhaseCount is 1 or less this branch is skipped and startRatio stays 0, so
        // finalize stages cover 0..99 on their own.
        if (task instanceof TwsCheckStage
                && BaseCommand.firstPhaseCount > SAVE_LAST_REPORT) {
            start = 0;
            interval = startRatio;
        } else if (task instanceof TwsFinalizeStage) {
            start = startRatio;
            interval = remainedProgress - startRatio;
        } else if (task instanceof VerifyCommand) {
            start = remainedProgress;
            interval = 1;
        } else if (task instanceof ProgramStage
                && BaseCommand.firstPhaseCount > SAVE_LAST_REPORT) {
            start = 0;
            interval = startRatio;
        } else if (task instanceof FinalizeStage) {
            start = startRatio;
            interval = remainedProgress - startRatio;
        } else {
            // Any other task gets start -1, which reportStageProgress treats as "do not report".
            start = -1;
            interval = 0;
        }

        range = new ProgressRange(start, interval);
        return range;
    }

    /*================================================*
     * Internal method
     *================================================*/
    /**
     * Description: sets the two FOTA image file paths.
     *
     * @param name
     * @param otherName
     */
    public final void setFilePaths(String name, final String otherName) {
        filePath = name;
        partnerFilePath = otherName;
    }

    /**
     * Starts FOTA with the default request buffer size.
     *
     * @param device    : peer device
     * @param threshold : battery threshold
     * @param pool      : poll mode
     * @param dualRole
     * @param autoRho
     */
    public final void startFota(final Transport device, final int threshold, final boolean pool,
                            final boolean dualRole, final boolean autoRho) {
        // 2048 is the request buffer size passed on to startWithBuffer.
        startWithBuffer(device, threshold, pool, dualRole, autoRho, 2048);
    }

    /**
     * modify original method with 'dualRole' for agent/partner
     *
     * @param device     : peer device
     * @param thred      : battery threshold, 0 ~ 100
     * @param pool       : poll mode
     * @param dualRole   : tws mode
     * @param autoRho    : auto do rho or manual do rho
     * @param bufferSize : request buffer size
     */
    public final void startWithBuffer(final Transport device, final int thred, final boolean pool,
                                      final boolean dualRole, final boolean autoRho,
                                      final int bufferSize) {
        logger.d("LorvevelFotaMgrEx", "start()");
        // Every per-run flag is reset here, so a new start never inherits a previous run's acting
        // step, role-switch count or commit state.
        address = device.getAddress();
        dualMode = dualRole;
        dualOptions.level = thred;
        singleOptions.level = thred;
        batteryThreshold = thred;
        actingDualAction = FotaStep.UNKNOWN;
        actingSingleAction = FotaRecoveryStep.UNKNOWN;
        rhoCount = 0;
        rhoInProgress = false;
        skipBatteryQuery = false;
        commitInProgress = false;
        cancelAfterRho = false;

        // Polling mode uses transfer mode and offset 200 with suspend and retry off; non-polling
        // uses 0 with both on. The retry interval is 3 in both cases.
        if (pool) {
            setPollingMode(true);
            setRetryInterval(3);
            setTransferMode(200);
            setSuspendFlag(false);
            setRetryFlag(false);

            singleOptions.offset = 200;
            dualOptions.offset = 200;
        } else {
            setPollingMode(false);
            setRetryInterval(3);
            setTransferMode(0);
            setSuspendFlag(true);
            setRetryFlag(true);

            singleOptions.offset = 0;
            dualOptions.offset = 0;
        }

        // The running flag is set before connecting, so the history-state handlers reached after
        // the connection see a running update.
        prepareFota();
        fotaRunning = true;

        BtLinkSession session = null;
        // An existing link skips connecting and goes straight to querying states; otherwise
        // querying is left to the host-state listener registered with the new session.
        if (connectionFactory.isConnected(address)) {
            resumeAfterReconnect();
        } else {
            HashMap<String, HostStateListener> listeners = new HashMap<>();
            listeners.put("LorvevelFotaMgrEx", hostStateListener);
            switch (device.getLinkType()) {
                case SPP:
                    SppLink sppLink = (SppLink) device;
                    session = connectionFactory.connectWithParams(sppLink, listeners);
                    break;
                case GATT_LE:
                    BleLink bleLink = (BleLink) device;
                    session = connectionFactory.connectLe(bleLink, listeners);
                    break;
                // Link types other than SPP and GATT_LE return here without opening a session, so
                // connection keeps its old value.
                default:
                    return;
            }

            connection = session;
        }
    }

    /**
     * @param thred battery threshold
     */
    public final void startCommitProcess(int thred) {
        logger.d("LorvevelFotaMgrEx", "startCommitProcess: batteryThrd= "
                + thred);

        // Dual mode leaves actingDualAction as it is; only the single path records Commit as the
        // acting step.
        if (dualMode) {
            startTwsCommitWithBattery(thred);
        } else {
            actingSingleAction = FotaRecoveryStep.Commit;
            startSingleCommitWithBattery(thred);
        }

        // Ex listeners get onFinished right after the commit is started, not when it completes,
        // and the current role is then reset to the agent.
        listenerMgr.notifyFinished();
        currentRole = Role.AGENT;
    }

    /*================================================*
     * Override
     *================================================*/

    /**
     * Description: to retrieve fota status once having recovered the connection
     */
    @Override
    public final void resumeAfterReconnect() {
        logger.d("LorvevelFotaMgrEx", "queryAfterConnected()");

        // The mode chosen in startWithBuffer decides which query runs, and so whether
        // onSingleHistoryState or onDualHistoryState follows.
        if (dualMode) {
            queryDualStates();
        } else {
            querySingleState();
        }
    }

    @Override
    public final void cancelFota() {
        logger.d("LorvevelFotaMgrEx", "Cancel()");
        super.cancelFota();
    }

    /**
     * Handles the role handover response and forwards its stage byte to the listeners.
     *
     * @param data
     * @param raceType
     * @param raceId
     * @param payloadOffset
     */
    @Override
    public final void onStageResponse(byte[] data, int raceType,
                                      int raceId, int payloadOffset) {
        // Only responses of this type and id are handled; all others are ignored.
        if (raceType != 0x5d || raceId != 0xcd7) {
            return;
        }

        logger.d("LorvevelFotaMgrEx", "RHO resp: " + ByteUtils.toHexString(data));
        // The stage byte sits at payloadOffset, which the caller gives as 6. The byte is
        // sign-extended when passed on: 0x80 arrives as -128.
        byte stage = data[payloadOffset];
        listenerMgr.notifyStage(stage);
    }

    @Override
    public final void destroy() {
        logger.d("LorvevelFotaMgrEx", "destroy()");
        // The base class is torn down first; listeners are cleared last, so anything notified
        // during super.destroy still reaches them.
        super.destroy();
        logMessage("LorvevelFotaMgrEx");
        listenerMgr.clearListeners();
    }

    /**
     * Runs the given dual action after a delay, unless it is already running
     * or a commit is in progress.
     *
     * @param action
     */
    public final void notifyDualAction(final FotaStep action) {
        logger.d("LorvevelFotaMgrEx", "notifyDualAction");
        logger.d("LorvevelFotaMgrEx", "actionEnum= " + action);
        logger.d("LorvevelFotaMgrEx", "mActingDualAction= " + actingDualAction);
        logger.d("LorvevelFotaMgrEx", "mIsDoingCommit= " + commitInProgress);
        // Guards against starting the same update twice when the dual states are queried again
        // while StartFota is already acting.
        if (actingDualAction == FotaStep.StartFota && action == FotaStep.StartFota) {
            return;
        }

        // A StartFota request during a commit ends the run instead: all file inputs and the acting
        // step are cleared and listeners get onBegin.
        if (commitInProgress && action == FotaStep.StartFota) {
            fotaRunning = false;
            commitInProgress = false;
            filePath = null;
            partnerFilePath = null;
            binaryFile = null;
            partnerBinaryFile = null;
            actingDualAction = FotaStep.UNKNOWN;
            listenerMgr.notifyReady();
            logger.d("LorvevelFotaMgrEx", "mActingDualAction= "
                    + actingDualAction);
            return;
        }

        // The step is recorded even when autoRetry is false and nothing runs, so a repeated
        // StartFota is still blocked afterwards.
        actingDualAction = action;
        logger.d("LorvevelFotaMgrEx", "mIsFlashOperationAllowed= "
                + autoRetry);
        if (!autoRetry) {
            return;
        }

        // The step runs on the app's main looper one second later, not on the calling thread.
        Handler handler = new Handler(connectionFactory.getAppContext()
                .getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (action == FotaStep.StartFota) {
                    logger.d("LorvevelFotaMgrEx", "mIsAgentRightSide = " + isAgentRightSide);
                    if (filePath != null && partnerFilePath != null) {
                        // The first argument of startTwsFota receives filePath when the agent is
                        // on the right side and partnerFilePath otherwise; the byte-array branch
                        // below swaps in the same way.
                        if (isAgentRightSide) {
                            startTwsFota(filePath, partnerFilePath, dualOptions);
                        } else {
                            startTwsFota(partnerFilePath, filePath, dualOptions);
                        }
                        return;
                    }
                    if (binaryFile != null && partnerBinaryFile != null) {
                        if (isAgentRightSide) {
                            startTwsFotaFromBytes(binaryFile, partnerBinaryFile, dualOptions);
                        } else {
                            startTwsFotaFromBytes(partnerBinaryFile, binaryFile, dualOptions);
                        }
                        return;
                    }
                    // Only logged; no error reaches the listeners and actingDualAction stays
                    // StartFota.
                    logger.d("LorvevelFotaMgrEx", "Error: both FilePath and BinayFile are null");
                } else if (action == FotaStep.TwsCommit) {
                    // The TwsCommit step only reports: it shows the partner at 100 percent and
                    // signals transfer completion.
                    listenerMgr.notifyProgress(Role.PARTNER, 100);
                    listenerMgr.notifyTransferCompleted();
                } else if (action == FotaStep.RoleSwitch) {
                    startRoleSwitch();
                }
            }
        }, 1000);
    }

    public final void executeSingleAction() {
        logger.d("LorvevelFotaMgrEx", "mActingSingleAciton= "
                + actingSingleAction);
        logger.d("LorvevelFotaMgrEx", "mIsDoingCommit= " + commitInProgress);
        // A single update already started is not started again.
        if (actingSingleAction == FotaRecoveryStep.StartFota) {
            return;
        }

        // Mirrors the dual commit handling: during a commit the run is reset and listeners get
        // onBegin instead of a new start.
        if (commitInProgress) {
            fotaRunning = false;
            commitInProgress = false;
            filePath = null;
            partnerFilePath = null;
            binaryFile = null;
            partnerBinaryFile = null;
            actingSingleAction = FotaRecoveryStep.UNKNOWN;
            listenerMgr.notifyReady();
            logger.d("LorvevelFotaMgrEx", "mActingSingleAciton= "
                    + actingSingleAction);
            return;
        }

        actingSingleAction = FotaRecoveryStep.StartFota;
        logger.d("LorvevelFotaMgrEx", "mIsFlashOperationAllowed= "
                + autoRetry);
        if (!autoRetry) {
            return;
        }

        Handler handler = new Handler(connectionFactory.getAppContext()
                .getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A path takes precedence over bytes; if both are null the delayed task does
                // nothing and nothing is logged.
                if (filePath != null) {
                    startSingleFota(filePath, singleOptions);
                } else if (binaryFile != null) {
                    startSingleFotaFromBytes(binaryFile, singleOptions);
                }
            }
        }, 1000);
    }

    /*================================================*
     * Inner class definition
     *================================================*/

    /**
     * Start and span of the overall progress assigned to a task.
     */
    public class ProgressRange {
        /**
         * Inner, non-static class, so each instance holds a reference to the FotaExManager that
         * created it.
         */
        public int start;
        public int span;

        public ProgressRange(int start, int span) {
            this.start = start;
            this.span = span;
        }
    }
}
