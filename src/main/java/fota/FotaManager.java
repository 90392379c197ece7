/*
 * Drives a firmware-over-the-air update for one device or for a two-sided agent and partner pair,
 * using the state machine, command queue and transfer calls of BaseFotaManager. A caller sets file
 * paths, registers FotaExListener callbacks and calls startFota. Device state queries then arrive
 * in handleQueriedStates2 or handleTwsQueriedStates2, which pick an action and pass it to
 * notifySingleAction or notifyDualAction. Those record the acting action and, one second later on
 * the main looper, choose the file paths and start the transfer. Several methods share the acting
 * actions, the path fields and commitPending: reportProgress reads them, and onWarning, cancelFota
 * and startCommitProcess reset them.
 */
package fota;

import android.os.Handler;

import java.util.HashMap;

import lorvevel.LorvevelLinker;
import app.fota.command.CheckIntegrityStorageCommand;
import app.fota.command.EraseFlashPartitionCommand;
import app.fota.command.RightFileTransfer;
import app.fota.command.StartTransactionCommand;
import app.fota.command.StatusTransfer;
import link.BleLink;
import link.SppLink;
import link.Transport;
import model.AgentInfo;
import model.DualAction;
import model.DualInfo;
import model.FotaError;
import model.SingleAction;
import app.fota.relay.CheckIntegrityStorageRelay;
import app.fota.relay.ComparePartitionFSRelay;
import app.fota.relay.EraseFlashPartitionRelay;
import app.fota.relay.StartTransactionRelay;
import app.fota.relay.WriteFlashRelay;
import app.role.Role;
import host.HostStateListener;
import stage.FileStats;

public class FotaManager extends BaseFotaManager {
    /**
     * Path used for the restore stage; when rightFilePath is null and the acting action is
     * RestoreNewFileSystem, this path is sent instead. While non-null it also halves dual-mode
     * progress in reportProgress.
     */
    public String fileSystemPath;

    // single
    public SingleAction actingSingleAction = SingleAction.UNKNOWN;

    /**
     * Image for the agent in single mode, or for the right side in dual mode; startCommitProcess
     * clears it so that a later RestoreNewFileSystem step switches to fileSystemPath.
     */
    public String rightFilePath;

    // dual
    public DualAction actingDualAction = DualAction.UNKNOWN;

    /**
     * Image for the left side in dual mode; setBinFilePath and the restore branch of both notify
     * methods set it to null.
     */
    public String leftFilePath;

    /**
     * Link to the device; startFota replaces it with the transport it is given and reads its link
     * type to open a session.
     */
    public Transport transport;

    /**
     * Field initializers, including listener and progressNotifier, run before this body, so the
     * listener registered here is already built.
     */
    public FotaManager(String tag, LorvevelLinker linker, Transport transport) {
        super(tag, linker);
        this.transport = transport;
        this.registerListener("AirohaFotaMgrEx1562", listener);
    }

    /**
     * Callbacks registered with the base class; most map base events onto progressNotifier, and
     * onWarning is where a finished or cancelled run is wrapped up.
     */
    public FotaListener listener = new FotaListener() {
        @Override
        public void onListenerError(int aErrorCode, int aRetry, String aErrorMessage) {
            progressNotifier.notifyError2(aErrorCode, aRetry);
        }

        @Override
        public void onMessage(String msg) {
        }

        @Override
        public void onStateChanged(AgentInfo info) {
            // A state value of 2 is reported as busy, any other value as not busy.
            boolean busy = (info.state == 2);
            progressNotifier.notifyBusyChanged(busy);
        }

        @Override
        public void onBusyChanged(boolean busy) {
        }

        @Override
        public void onSingleAction(SingleAction action) {
            // Routes action requests from the base class into the same path the state handlers
            // use.
            notifySingleAction(action);
        }

        @Override
        public void onErrorMessage(String msg) {
            // Any error message is reported as INTERRUPTED; the message text itself is not passed
            // on.
            progressNotifier.notifyErrorCode(FotaError.INTERRUPTED);
        }

        @Override
        public void onStatus(byte status, int value) {
        }

        @Override
        public void onWarning(String msg) {
            logger.d("AirohaFotaMgrEx1562", "mActingSingleAction= " + actingSingleAction);
            logger.d("AirohaFotaMgrEx1562", "mActingDualAction= " + actingDualAction);

            // Checks run in order, so a dual FotaComplete wins over a single one and both win over
            // a cancel; if none match, nothing is reset.
            if (DualAction.FotaComplete == actingDualAction) {
                fotaRunning = false;
                rightFilePath = null;
                leftFilePath = null;
                fileSystemPath = null;
                // Clears the shared commit flag so the restore check in notifyDualAction does not
                // report a reboot a second time.
                FileStats.doingCommit = false;
                actingDualAction = DualAction.UNKNOWN;
                progressNotifier.notifyRebooted();
                logger.d("AirohaFotaMgrEx1562", "mActingDualAction= " + actingDualAction);
            } else if (SingleAction.FotaComplete == actingSingleAction) {
                fotaRunning = false;
                rightFilePath = null;
                leftFilePath = null;
                fileSystemPath = null;
                FileStats.doingCommit = false;
                actingSingleAction = SingleAction.UNKNOWN;
                progressNotifier.notifyRebooted();
                logger.d("AirohaFotaMgrEx1562", "mActingSingleAction= " + actingSingleAction);
            } else if (SingleAction.Cancel == actingSingleAction || DualAction.Cancel == actingDualAction) {
                fotaRunning = false;
                rightFilePath = null;
                leftFilePath = null;
                fileSystemPath = null;
                actingSingleAction = SingleAction.UNKNOWN;
                actingDualAction = DualAction.UNKNOWN;
                progressNotifier.notifyErrorCode(FotaError.USER_CANCELLED);
            }
        }

        @Override
        public void onStageFinished(Role role, String fileSystemPath) {

        }

        @Override
        public void onDataChanged(DualInfo info) {
            boolean busy = (info.state == 2);
            progressNotifier.notifyBusyChanged(busy);
        }

        @Override
        public void onResult(DualAction action) {

        }
    };

    /**
     * Fan-out to the FotaExListener callbacks added through registerCallback; progress, error and
     * completion events leave the manager through it.
     */
    public FotaExListenerManager progressNotifier = new FotaExListenerManager();

    @Override
    public final void handleQueriedStates2(int queriedState) {
        logger.d("AirohaFotaMgrEx1562", "handleQueriedStates()");
        logger.d("AirohaFotaMgrEx1562", "queryState= " + queriedState);

        FotaListenerManager listenerManager = this.listenerManager;

        // Pair mode is handled by handleTwsQueriedStates2, so single-device queries are ignored
        // then.
        if (tws) {
            return;
        }
        switch (queriedState) {
            // Example: with dualMode and queueEnabled both false the result is StartFota; with
            // queueEnabled true a StartTransactionCommand is queued and FotaComplete is only
            // recorded, waiting for the device to reset.
            case 257:
                // In dual mode the filesystem restore runs, and listenerManager's listeners are
                // told as well as this manager.
                if (dualMode) {
                    SingleAction action = SingleAction.RestoreNewFileSystem;
                    listenerManager.notifySingleAction(action);
                    notifySingleAction(action);
                    return;
                }

                SingleAction action;
                if (!queueEnabled) {
                    action = SingleAction.StartFota;
                } else {
                    commandQueue.offer(new StartTransactionCommand(this));
                    action = SingleAction.FotaComplete;
                }

                notifySingleAction(action);
                break;
            case 258:
                progressNotifier.notifyErrorCode(FotaError.DEVICE_CANCELLED_FOTA_FAIL);
                break;
            // commitPending is set by startFota, so the first query in this state after a start
            // begins the restore; a later query in the same state sends Reset to listenerManager
            // and reports the transfer as completed.
            case 546:
                if (commitPending) {
                    commitPending = false;
                    action = SingleAction.RestoreNewFileSystem;
                    notifySingleAction(action);
                } else {
                    listenerManager.notifySingleAction(SingleAction.Reset);
                    progressNotifier.notifyTransferCompleted();
                }
                break;
            // Same pattern: the first query after startFota starts the transfer, later ones send
            // Commit to listenerManager and report completion.
            case 529:
                if (commitPending) {
                    commitPending = false;
                    action = SingleAction.StartFota;
                    notifySingleAction(action);
                } else {
                    listenerManager.notifySingleAction(SingleAction.Commit);
                    progressNotifier.notifyTransferCompleted();
                }
                break;
            // A Reset sent by startCommitProcess ends here as FotaComplete, which onWarning then
            // turns into the rebooted callback.
            case 65535:
                if (false == fotaRunning && SingleAction.UNKNOWN == actingSingleAction) {
                    return;
                } else if (SingleAction.Reset == actingSingleAction) {
                    action = SingleAction.FotaComplete;
                    notifySingleAction(action);
                    return;
                }

                action = SingleAction.StartFota;
                notifySingleAction(action);
                break;
            // Any other queried state falls back to starting the transfer.
            default:
                action = SingleAction.StartFota;
                notifySingleAction(action);
                break;
        }
    }

    @Override
    public final void handleTwsQueriedStates2() {
        logger.d("AirohaFotaMgrEx1562", "handleTwsQueriedStates()");
        logger.d("AirohaFotaMgrEx1562", "mAgentFotaState= " + agentFotaState);
        logger.d("AirohaFotaMgrEx1562", "mPartnerFotaState= " + partnerFotaState);
        logger.d("AirohaFotaMgrEx1562", "mActingDualAction= " + actingDualAction);

        FotaListenerManager listenerManager = this.listenerManager;

        // Both sides must report the same value; mixed values fall through every branch to
        // StartFota at the end.
        if (agentFotaState == 257
                && partnerFotaState == 257) {
            // dual - fota start
            if (!dualMode) {
                DualAction action;
                // The relay transaction is queued ahead of the local start command.
                if (queueEnabled) {
                    commandQueue.offer(new StartTransactionRelay(this));
                    commandQueue.offer(new StartTransactionCommand(this));
                    action = DualAction.FotaComplete;
                } else {
                    action = DualAction.StartFota;
                }
                notifyDualAction(action);
                return;
            } else if (false == fotaRunning && DualAction.UNKNOWN == actingDualAction) {
                actingDualAction = DualAction.StartFota;
                return;
            } else {
                // Otherwise the restore stage follows, reported to listenerManager as a result
                // before it is started.
                DualAction action = DualAction.RestoreNewFileSystem;
                listenerManager.notifyResult(action);
                notifyDualAction(action);
                return;
            }
        } else if (agentFotaState == 65535
                && partnerFotaState == 65535
                && false == fotaRunning && DualAction.UNKNOWN == actingDualAction) {
            return;
        } else if (agentFotaState == 65535
                && partnerFotaState == 65535
                && DualAction.Reset == actingDualAction) {
            DualAction action = DualAction.FotaComplete;
            notifyDualAction(action);
            return;
        } else if (agentFotaState == 785
                && partnerFotaState == 785) {
            // dual - commit
            if (commitPending) {
                commitPending = false;
                notifyDualAction(DualAction.StartFota);
            } else {
                if (dualMode) {
                    progressNotifier.notifyProgress(Role.PARTNER, 50);
                } else {
                    progressNotifier.notifyProgress(Role.PARTNER, 100);
                }
                progressNotifier.notifyTransferCompleted();
            }
            return;
        } else if (agentFotaState == 802
                && partnerFotaState == 802) {
            // Same scheme for the restore stage, whose completion is reported as 100.
            if (commitPending) {
                commitPending = false;
                notifyDualAction(DualAction.RestoreNewFileSystem);
            } else {
                progressNotifier.notifyProgress(Role.PARTNER, 100);
                progressNotifier.notifyTransferCompleted();
            }
            return;
        }

        // Default for mismatched or unlisted states.
        DualAction action = DualAction.StartFota;
        notifyDualAction(action);
    }

    @Override
    public final void reportProgress(Role role, FileStats item, int current, int total) {
        int idRole = role.getId();
        Range range = getProgressRange(idRole, item);

        if (range.start < 0) {
            return;
        }

        int progress;
        if ((item instanceof RightFileTransfer)
                || (item instanceof WriteFlashRelay)) {
            // Worked example: getRemainingCount 4, total 2, current 1 and range (75, 24) give send
            // 2 and 75 + 3 / 4 * 24 = 93.
            int send = FileStats.getRemainingCount(idRole) - total;
            progress = (int) (range.start + (send + current) / (float) FileStats.getRemainingCount(idRole) * range.weight);
        } else if ((item instanceof EraseFlashPartitionCommand)
                || (item instanceof EraseFlashPartitionRelay)) {
            // Erase progress uses getTotalCount in the same way, so erasing fills from 0 towards
            // programPercent.
            int send = FileStats.getTotalCount(idRole) - total;
            progress = (int) (range.start + (send + current) / (float) FileStats.getTotalCount(idRole) * range.weight);
        } else {
            // Other stages scale current against their own total; a total of 0 is a float division
            // here, so it does not throw.
            progress = (int) (range.start + current / (float) total * range.weight);
        }

        // Progress is only forwarded while a transfer or restore action is acting; under any other
        // action it is dropped.
        if (DualAction.StartFota == actingDualAction
                || DualAction.RestoreNewFileSystem == actingDualAction
                || SingleAction.StartFota == actingSingleAction
                || SingleAction.RestoreNewFileSystem == actingSingleAction) {
            // In dual mode with a filesystem path or a required user commit, the binary and the
            // filesystem each take half: 80 becomes 40 for the binary, and 90 once rightFilePath
            // is null and the filesystem is being sent.
            if (dualMode && (fileSystemPath != null || isUserCommitRequired())) {
                progress = progress / 2;

                if (rightFilePath == null && fileSystemPath != null) {
                    progress = 50 + progress;
                }
            }

            logger.d("AirohaFotaMgrEx1562", "role:" + role + ", convertedProgress: " + progress);
            progressNotifier.notifyProgress(role, progress);
        }
    }

    // Start and width of a stage within the overall progress percentage
    public class Range {
        public Range(int start, int weight) {
            this.start = start;
            this.weight = weight;
        }

        /**
         * A negative start marks an item with no progress share.
         */
        public int start;
        /**
         * Span in percent that the stage fills on top of start.
         */
        public int weight;
    }

    /**
     * Splits 0 to 99 percent between erasing and writing by the counts in FileStats, and gives the
     * last percent to the integrity and status checks.
     */
    public final Range getProgressRange(int remote, FileStats item) {
        int programPercent = 0;

        // Example: total count 3 and remaining count 1 give 3 / (1 + 3) * 100 = 75, so erase takes
        // 0 to 75 and writing 75 to 99; with a total count of 1 or less programPercent stays 0 and
        // writing takes 0 to 99.
        if (FileStats.getTotalCount(remote) > 1) {
            programPercent = (int) (FileStats.getTotalCount(remote)
                    / (FileStats.getRemainingCount(remote) + (float) FileStats.getTotalCount(remote)) * 100f);
        }

        // Erase only gets a range with more than one item; otherwise it reaches the final return
        // with start -1, so its progress is not reported.
        if ((item instanceof EraseFlashPartitionCommand)
                && FileStats.getTotalCount(remote) > 1) {
            return new Range(0, programPercent);
        } else if (item instanceof RightFileTransfer) {
            return new Range(programPercent, 99 - programPercent);
        } else if ((item instanceof EraseFlashPartitionRelay)
                && FileStats.getTotalCount(remote) > 1) {
            return new Range(0, programPercent);
        } else if (item instanceof WriteFlashRelay) {
            return new Range(programPercent, 99 - programPercent);
        } else if (item instanceof CheckIntegrityStorageCommand) {
            return new Range(99, 1);
        } else if (item instanceof CheckIntegrityStorageRelay) {
            return new Range(99, 1);
        } else if ((item instanceof StatusTransfer)
                || (item instanceof ComparePartitionFSRelay)) {
            return new Range(99, 1);
        }
        // Unlisted items get no range.
        return new Range(-1, 0);
    }

    @Override
    public final void resetState() {
        progressNotifier.notifyCompleted();

        if (!queueEnabled) {
            actingSingleAction = SingleAction.UNKNOWN;
            actingDualAction = DualAction.UNKNOWN;
        }
    }

    /**
     * Listeners are keyed by tag in progressNotifier.
     */
    public final void registerCallback(String listenerTag, FotaExListener listener) {
        progressNotifier.addListener(listenerTag, listener);
    }

    /**
     * The Cancel action is set before the cancel call so that onWarning can later report
     * USER_CANCELLED and clear the paths.
     */
    public final void cancelFota() {
        logger.d("AirohaFotaMgrEx1562", "Cancel()");

        if (tws) {
            actingDualAction = DualAction.Cancel;
            cancelTws();
        } else {
            actingSingleAction = SingleAction.Cancel;
            cancelSingle();
        }
    }

    /**
     * Static accessors let the anonymous Runnables below read and write fields through the outer
     * instance; each setter returns the value it stored.
     */
    public static String getRightFilePath(FotaManager instance) {
        return instance.rightFilePath;
    }

    public static String setRightFilePath(FotaManager instance, String filePath_R) {
        instance.rightFilePath = filePath_R;
        return filePath_R;
    }

    public static SingleAction getActingSingleAction(FotaManager instance) {
        return instance.actingSingleAction;
    }

    public static SingleAction setActingSingleAction(FotaManager instance, SingleAction action) {
        instance.actingSingleAction = action;
        return action;
    }

    public static String getLeftFilePath(FotaManager instance) {
        return instance.leftFilePath;
    }

    public static String setLeftFilePath(FotaManager instance, String filePath_L) {
        instance.leftFilePath = filePath_L;
        return filePath_L;
    }

    public static String getFileSystemPath(FotaManager instance) {
        return instance.fileSystemPath;
    }

    public static String setFileSystemPath(FotaManager instance, String filePath) {
        instance.fileSystemPath = filePath;
        return filePath;
    }

    public static DualAction getActingDualAction(FotaManager instance) {
        return instance.actingDualAction;
    }

    public static DualAction setActingDualAction(FotaManager instance, DualAction action) {
        instance.actingDualAction = action;
        return action;
    }

    public static FotaExListenerManager getProgressNotifier(FotaManager instance) {
        return instance.progressNotifier;
    }

    /**
     * Records the acting pair action and, unless it is FotaComplete, a held commit or blocked by
     * flashOperationAllowed, starts the transfer after one second on the main looper.
     */
    public final void notifyDualAction(final DualAction action) {
        logger.d("AirohaFotaMgrEx1562", "notifyDualAction");
        logger.d("AirohaFotaMgrEx1562", "actionEnum= " + action);
        logger.d("AirohaFotaMgrEx1562", "mActingDualAction= " + actingDualAction);
        logger.d("AirohaFotaMgrEx1562", "gIsDoingCommit= " + FileStats.doingCommit);

        // FotaComplete is only recorded here; onWarning turns it into the rebooted callback.
        if(DualAction.FotaComplete == action) {
            actingDualAction = action;
            logger.d("AirohaFotaMgrEx1562", "wait for reset FOTA state");
            return;
        } else if (DualAction.TwsCommit == action
                && isUserCommitRequired()) {
            // A commit that needs the user is neither recorded nor started; startCommitProcess
            // triggers it later.
            logger.d("AirohaFotaMgrEx1562", "wait for user trigger commit");
            return;
        }
        actingDualAction = action;

        logger.d("AirohaFotaMgrEx1562", "mIsFlashOperationAllowed= " + flashOperationAllowed);
        // With flash operations off, the action stays recorded but nothing is sent and INTERRUPTED
        // is reported.
        if (!flashOperationAllowed) {
            progressNotifier.notifyErrorCode(FotaError.INTERRUPTED);
            return;
        }

        // dualState carries the action into startTransfer.
        dualState.action = actingDualAction;

        // The body runs one second later, so it reads the fields again then, and they may have
        // changed since this call.
        new Handler(linker.getContext().getMainLooper()).postDelayed(new Runnable() {

            @Override
            public void run() {

                // The first test uses the argument, but the restore test reads the field as it is
                // at run time.
                if (DualAction.StartFota == action
                        || DualAction.RestoreNewFileSystem == getActingDualAction(FotaManager.this)) {

                    String filePath_R = null;
                    String filePath_L = null;

                    logger.d("AirohaFotaMgrEx1562", "mIsAgentRightSide = " + agentRightSide);
                    logger.d("AirohaFotaMgrEx1562", "mActingDualAction = " + actingDualAction);

                    // With the right path cleared by startCommitProcess, a restore sends
                    // fileSystemPath to both sides; any other case is forced to StartFota with the
                    // right and left images.
                    if (null == getRightFilePath(FotaManager.this)
                            && DualAction.RestoreNewFileSystem == actingDualAction) {
                        setLeftFilePath(FotaManager.this, null);
                        filePath_R = getFileSystemPath(FotaManager.this);
                        filePath_L = getFileSystemPath(FotaManager.this);
                    } else {
                        setActingDualAction(FotaManager.this, DualAction.StartFota);
                        dualState.action = actingDualAction;
                        filePath_R = getRightFilePath(FotaManager.this);
                        filePath_L = getLeftFilePath(FotaManager.this);
                    }

                    logger.d("AirohaFotaMgrEx1562", "filePath_R = " + filePath_R);
                    logger.d("AirohaFotaMgrEx1562", "filePath_L = " + filePath_L);

                    if (null != filePath_R && null != filePath_L) {
                        FileStats.doingCommit = false;
                        // startTransfer takes the agent's file first, so agentRightSide decides
                        // which of the two paths leads.
                        if (agentRightSide) {
                            startTransfer(filePath_R, filePath_L, dualState);
                        } else {
                            startTransfer(filePath_L, filePath_R, dualState);
                        }
                    } else {
                        logger.d("AirohaFotaMgrEx1562", "Error: FilePath is null");

                        // A restore with no path while a commit is under way ends the run and
                        // reports a reboot instead of an error.
                        if (DualAction.RestoreNewFileSystem == actingDualAction
                                && FileStats.doingCommit) {
                            actingDualAction = DualAction.UNKNOWN;
                            FileStats.doingCommit = false;
                            progressNotifier.notifyRebooted();
                            logger.d("AirohaFotaMgrEx1562", "mActingDualAction= " + actingDualAction);
                        }
                    }
                }
            }
        }, 1 * 1000);   // delay 1 second
    }

    /**
     * Single-device twin of notifyDualAction with the same holds and one-second delay; only one
     * path is sent, and always for the agent role.
     */
    public final void notifySingleAction(final SingleAction action) {
        logger.d("AirohaFotaMgrEx1562", "actionEnum= " + action);
        logger.d("AirohaFotaMgrEx1562", "mActingSingleAction= " + actingSingleAction);
        if(SingleAction.FotaComplete == action) {
            actingSingleAction = action;
            logger.d("AirohaFotaMgrEx1562", "wait for reset FOTA state");
            return;
        } else if (SingleAction.Commit == action
                && isUserCommitRequired()) {
            logger.d("AirohaFotaMgrEx1562", "wait for user trigger commit");
            return;
        }
        actingSingleAction = action;

        logger.d("AirohaFotaMgrEx1562", "mIsFlashOperationAllowed= " + flashOperationAllowed);
        if (!flashOperationAllowed) {
            progressNotifier.notifyErrorCode(FotaError.INTERRUPTED);
            return;
        }

        singleState.action = actingSingleAction;

        new Handler(linker.getContext().getMainLooper()).postDelayed(new Runnable() {

            @Override
            public void run() {

                String filePath_R;

                // A restore after the right path was cleared sends fileSystemPath; otherwise the
                // action is forced to StartFota and the right image is sent.
                if (null == getRightFilePath(FotaManager.this)
                        && SingleAction.RestoreNewFileSystem == actingSingleAction) {
                    setLeftFilePath(FotaManager.this, null);
                    filePath_R = getFileSystemPath(FotaManager.this);
                } else {
                    setActingSingleAction(FotaManager.this, SingleAction.StartFota);
                    singleState.action = actingSingleAction;
                    filePath_R = getRightFilePath(FotaManager.this);
                }

                // A missing path is only logged; no error reaches the listeners.
                if (null == filePath_R) {
                    logger.d("AirohaFotaMgrEx1562", "FOTA file path is null!");
                    return;
                }

                startSingleTransfer(filePath_R, singleState, Role.AGENT.getId());
            }
        }, 1 * 1000);   // delay 1 second
    }

    /**
     * Single-device setup: the bin file is stored as the right path and the left path is cleared.
     */
    public final void setBinFilePath(String aBinFilePath, String aFileSystemPath) {
        logger.d("AirohaFotaMgrEx1562", "setFilePath");
        logger.d("AirohaFotaMgrEx1562", "binFilePath = " + aBinFilePath);
        logger.d("AirohaFotaMgrEx1562", "fileSystemPath = " + aFileSystemPath);
        rightFilePath = aBinFilePath;
        leftFilePath = null;
        fileSystemPath = aFileSystemPath;
    }

    /**
     * Pair setup; a null fileSystemPath turns off the filesystem half in reportProgress unless a
     * user commit is required.
     */
    public final void setFilePaths(String aRightFilePath, String aLeftFilePath, String aFileSystemPath) {
        logger.d("AirohaFotaMgrEx1562", "setFilePath");
        logger.d("AirohaFotaMgrEx1562", "rightFilePath = " + aRightFilePath);
        logger.d("AirohaFotaMgrEx1562", "leftFilePath = " + aLeftFilePath);
        logger.d("AirohaFotaMgrEx1562", "fileSystemPath = " + aFileSystemPath);
        rightFilePath = aRightFilePath;
        leftFilePath = aLeftFilePath;
        fileSystemPath = aFileSystemPath;
    }

    /**
     * Passes a file chunk size of 2048 to the full overload.
     */
    public final void startFota(Transport tp, int packetSize, boolean isTws, boolean adoptRight, boolean dualMode) {
        startFota(tp, packetSize, isTws, adoptRight, dualMode, 2048);
    }

    /**
     * Resets the acting actions and the session, then sets commitPending and fotaRunning, which
     * the query handlers use to start the first transfer.
     */
    public final void startFota(Transport tp, int packetSize, boolean adoptRight, boolean isTws, boolean dualMode, int fileChunkSize) {
        logger.d("AirohaFotaMgrEx1562", "start()");
        transport = tp;
        address = tp.getAddress();
        this.tws = isTws;
        this.configureTws(adoptRight);
        dualState.batteryThreshold = packetSize;
        singleState.batteryThreshold = packetSize;

        actingDualAction = DualAction.UNKNOWN;
        actingSingleAction = SingleAction.UNKNOWN;

        // resetSession runs before the flags are set, so the new run starts from a cleared session
        // with commitPending true.
        resetSession();
        commitPending = true;
        fotaRunning = true;
        // An already connected device starts at once; otherwise a session is opened for the link
        // type with hostStateListener under the manager's tag.
        if(linker.isConnected(address)) {
            startWithConnectedDevice();
        } else {
            HashMap<String, HostStateListener> listeners = new HashMap<>();
            listeners.put("AirohaFotaMgrEx1562", this.hostStateListener);
            // Only SPP and GATT_LE are handled; any other type leaves connection as it was.
            switch (transport.getLinkType()) {
                case SPP:
                    this.connection = linker.createSppSession((SppLink) tp, listeners);
                    break;

                case GATT_LE:
                    this.connection = linker.createGattSession((BleLink) tp, listeners);
                    break;
            }

            // Listeners are registered only when a session exists.
            if(this.connection != null) {
                this.connection.registerHostListener("AirohaFotaMgrEx1562", this.hostStateListener);
                this.connection.registerStateListener("AirohaFotaMgrEx1562", this.stateCallback);
            }
        }
    }

    /**
     * Chooses commit or reset from the agent's state: 785 for a pair or 529 for one device starts
     * the commit, any other value sends a reset that ends as FotaComplete once the device reports
     * 65535.
     */
    public final void startCommitProcess(final int batteryThrd) {
        logger.d("AirohaFotaMgrEx1562", "startCommitProcess: batteryThrd= " + batteryThrd);
        logger.d("AirohaFotaMgrEx1562", "mAgentFotaState: " + agentFotaState);

        if (tws) {
            if (785 == agentFotaState) {
                // Clearing both image paths makes the following RestoreNewFileSystem step in
                // notifyDualAction send fileSystemPath.
                rightFilePath = null;
                leftFilePath = null;
                actingDualAction = DualAction.TwsCommit;
                commitTws(batteryThrd);
            } else {
                actingDualAction = DualAction.Reset;
                resetTws(batteryThrd);
            }
        } else {
            if (529 == agentFotaState) {
                rightFilePath = null;
                leftFilePath = null;
                actingSingleAction = SingleAction.Commit;
                commitSingle(batteryThrd);
            } else {
                actingSingleAction = SingleAction.Reset;
                resetSingle(batteryThrd);
            }
        }

        // Role is set to AGENT on every path through this method.
        role = Role.AGENT;
    }
}
