package fota;

import app.fota.command.CheckIntegrityStorageCommand;
import app.fota.command.CommitCommand;
import app.fota.command.DetachResetCommand;
import app.fota.command.EraseFlashPartitionCommand;
import app.fota.command.FotaStartCommand;
import app.fota.command.GetAudioChannelCommand;
import app.fota.command.GetBatteryCommand;
import app.fota.command.GetEraseStatusCommand;
import app.fota.command.GetRofsVersionCommand;
import app.fota.command.GetVersionCommand;
import app.fota.command.QueryPartitionInfoCommand;
import app.fota.command.QueryStateCommand;
import app.fota.command.RightFileTransfer;
import app.fota.command.StartTransactionCommand;
import app.fota.command.StatusTransfer;
import app.fota.command.StopCommand;
import app.fota.relay.BytePair;
import app.fota.relay.CheckIntegrityStorageRelay;
import app.fota.relay.CommitRelay;
import app.fota.relay.ComparePartitionFSRelay;
import app.fota.relay.DetachResetRelay;
import app.fota.relay.EraseFlashPartitionRelay;
import app.fota.relay.FotaStartRelay;
import app.fota.relay.GetAvailableDstRelay;
import app.fota.relay.GetBatteryRelay;
import app.fota.relay.GetEraseStatusRelay;
import app.fota.relay.GetRofsVersionRelay;
import app.fota.relay.GetVersionRelay;
import app.fota.relay.QueryPartitionInfoRelay;
import app.fota.relay.QueryStateRelay;
import app.fota.relay.StartTransactionRelay;
import app.fota.relay.WriteFlashRelay;
import app.packet.BasePacket;
import app.packet.MmiStatus;
import app.role.Role;
import com.lorvevel.liblogger.LorvevelLogger;
import event.AncEventType;
import host.Connection;
import host.HostPacketListener;
import host.HostScheduler;
import host.HostStateListener;
import lorvevel.LorvevelLinker;
import model.AgentInfo;
import model.DualAction;
import model.DualInfo;
import model.FotaError;
import model.FotaStage;
import model.SingleAction;
import protocol.packet.PacketHeader;
import stage.FileStats;
import util.ByteUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The partition-table update engine (AB1562 family). It runs queues of stage.FileStats over the
 * link to one device, or to both earbuds with the partner reached through relay 0x0D01: the state
 * query, the transfer of an image into a partition, the commit, a reset and a stop. What follows a
 * query is decided by fota.FotaManager (handleQueriedStates2, handleTwsQueriedStates2).
 */
public abstract class BaseFotaManager implements FileStats.Listener {
    /** The key of the manager's listeners on the link. */
    public static final String TAG = "AirohaFotaMgrEx1562";
    /** Partitions asked for by the partition query: the firmware and the file system. */
    public static final BytePair FOTA_PARTITION = new BytePair((byte) 0, (byte) 0);
    public static final BytePair FILE_SYSTEM_PARTITION = new BytePair((byte) 1, (byte) 0);
    /** The state query asks for the state entry (0xFF). */
    public static final byte[] STATE_ENTRY = {(byte) 0xFF};

    public static class Settings {
        public int batteryThreshold;
    }

    public static class DualSettings extends Settings {
        public DualAction action = DualAction.UNKNOWN;
    }

    public static class SingleSettings extends Settings {
        public SingleAction action = SingleAction.UNKNOWN;
    }

    /** What a queue of stages is run for; it decides what follows the queue's end. */
    public enum Run { INFO, ROFS, START, TRANSFER, COMMIT, FINISH }

    public LorvevelLogger logger = LorvevelLogger.getInstance();
    public FotaListenerManager listenerManager = new FotaListenerManager();
    public LorvevelLinker linker;
    public Connection connection;
    public String address;
    /** Both earbuds, the partner through the agent. */
    public boolean tws;
    /** The file system shares the firmware's partition, so it goes in a second transfer. */
    public boolean dualMode;
    public boolean backgroundMode;
    /** A commit was sent: commandQueue runs after the next query and ends the update. */
    public boolean queueEnabled;
    public Queue<FileStats> commandQueue = new ConcurrentLinkedQueue<>();
    public boolean commitPending;
    public volatile boolean fotaRunning;
    public boolean flashOperationAllowed = true;
    public boolean agentRightSide;
    public int agentFotaState = 65535;
    public int partnerFotaState = 65535;
    public String agentStateText;
    public String partnerStateText;
    public String agentVersion;
    public String partnerVersion;
    public byte channel = -1;
    public byte partnerChannel = -1;
    public DualSettings dualState = new DualSettings();
    public SingleSettings singleState = new SingleSettings();
    public Role role = Role.AGENT;
    /** The earbud the running stage talks to. */
    public Role activeRole = Role.AGENT;
    public PacketHeader partnerHeader = new PacketHeader();
    public String fileSystemPath;
    public int fotaFileSystemInputStreamSize;
    public int fileSystemSize;

    public Run run;
    public Queue<FileStats> stages = new LinkedList<>();
    public FileStats current;
    public int inFlight;
    public Timer timer;
    public CountDownLatch disconnectLatch = new CountDownLatch(1);

    public HostStateListener hostStateListener = new HostStateListener() {
        @Override
        public void onHostConnected() {
            connection.setLinkType(AncEventType.AncEventKind.H4);
            connection.init();
        }

        @Override
        public void onHostDisconnected() {
            logger.d(TAG, "onHostDisconnected, commit: " + FileStats.doingCommit);
            disconnectLatch.countDown();
            stopRun();
            // A commit or reset reboots the device: the link is opened again and the state queried.
            if (FileStats.doingCommit) {
                connection.reconnect();
            } else if (fotaRunning) {
                fotaRunning = false;
                listenerManager.notifyAbnormalDisconnect();
                resetState();
            }
        }

        @Override
        public void onHostError(int error) {
            logger.d(TAG, "onHostError: " + error);
            if (fotaRunning) {
                fail(FotaStage.None, FotaError.CONNECTION_ERROR);
            }
        }

        @Override
        public void onHostInitialized() {
            if (fotaRunning || FileStats.doingCommit) {
                startWithConnectedDevice();
            }
        }

        @Override
        public void onHostWaitingConnectable() {
        }
    };

    public HostPacketListener stateCallback = new HostPacketListener() {
        @Override
        public boolean onHostPacketReceived(byte[] packet) {
            return packet.length > 6 && onPacket(packet);
        }

        @Override
        public void onHostScheduleTimeout(HostScheduler.ScheduleEntry entry) {
        }
    };

    public BaseFotaManager(String address, LorvevelLinker linker) {
        this.address = address;
        this.linker = linker;
        connection = linker.getSession(address);
        if (connection != null) {
            connection.registerHostListener(TAG, hostStateListener);
            connection.registerStateListener(TAG, stateCallback);
        }
    }

    public abstract void handleQueriedStates2(int queriedState);

    public abstract void handleTwsQueriedStates2();

    public abstract void reportProgress(Role role, FileStats item, int current, int total);

    public abstract void resetState();

    public final void registerListener(String tag, FotaListener listener) {
        listenerManager.addListener(tag, listener);
    }

    public final Settings getFotaSettings() {
        return tws ? dualState : singleState;
    }

    public final Settings getConfig() {
        return getFotaSettings();
    }

    /** The device waits for the app to commit unless a commit is under way. */
    public final boolean isUserCommitRequired() {
        return !FileStats.doingCommit;
    }

    public final void configureTws(boolean backgroundMode) {
        this.backgroundMode = backgroundMode;
    }

    public final synchronized void resetSession() {
        stopRun();
        commandQueue.clear();
        queueEnabled = false;
        FileStats.doingCommit = false;
        flashOperationAllowed = true;
        agentFotaState = partnerFotaState = 65535;
    }

    /** The state query of an update; fota.FotaManager decides from the states what follows. */
    public final void startWithConnectedDevice() {
        connection = linker.getSession(address);
        connection.registerHostListener(TAG, hostStateListener);
        connection.registerStateListener(TAG, stateCallback);
        startRun(Run.START, query());
    }

    public final void requestSingleFotaInfo() {
        tws = false;
        startRun(Run.INFO, query());
    }

    public final void requestDualFotaInfo() {
        tws = true;
        startRun(Run.INFO, query());
    }

    public final void requestRofsVersion(Role target) {
        List<FileStats> list = new ArrayList<>(Arrays.asList(new GetRofsVersionCommand(this)));
        if (target != Role.AGENT) {
            list.add(new GetAvailableDstRelay(this));
            list.add(new GetRofsVersionRelay(this));
        }
        startRun(Run.ROFS, list);
    }

    public final List<FileStats> query() {
        List<FileStats> list = new ArrayList<>(Arrays.asList(new GetAudioChannelCommand(this),
                new GetVersionCommand(this, new byte[]{0}),
                new QueryPartitionInfoCommand(this, new BytePair[]{FOTA_PARTITION, FILE_SYSTEM_PARTITION}),
                new QueryStateCommand(this, STATE_ENTRY)));
        if (FileStats.doingCommit) {
            // Back after the commit, the SDK probes the chip with NV reads (0x0A00) at the same
            // time, whose answers the channel read would take; the channel is known from before.
            list.remove(0);
        }
        if (tws) {
            list.addAll(Arrays.asList(new GetAvailableDstRelay(this), new GetVersionRelay(this, new byte[]{0}),
                    new QueryStateRelay(this, STATE_ENTRY)));
        }
        return list;
    }

    /** Writes the agent's image, then the partner's, and queries both states. */
    public final void startTransfer(String agentPath, String partnerPath, DualSettings settings) {
        boolean fileSystem = settings.action == DualAction.RestoreNewFileSystem;
        InputStream agent = open(agentPath, fileSystem);
        if (agent == null) {
            return;
        }
        List<FileStats> list = transfer(agent, fileSystem, (byte) 3);
        InputStream partner = open(partnerPath, fileSystem);
        if (partner == null) {
            try {
                agent.close();
            } catch (IOException e) {
                logger.e(e);
            }
            return;
        }
        list.addAll(partnerTransfer(partner, fileSystem));
        commitPending = false;
        startRun(Run.TRANSFER, list);
    }

    public final void startSingleTransfer(String path, SingleSettings settings, int roleId) {
        boolean fileSystem = settings.action == SingleAction.RestoreNewFileSystem;
        InputStream in = open(path, fileSystem);
        if (in == null) {
            return;
        }
        role = roleId == Role.PARTNER.getId() ? Role.PARTNER : Role.AGENT;
        commitPending = false;
        startRun(Run.TRANSFER, role == Role.AGENT ? transfer(in, fileSystem, (byte) 1) : partnerTransfer(in, fileSystem));
    }

    public final InputStream open(String path, boolean fileSystem) {
        try {
            if (fileSystem) {
                fileSystemPath = path;
                fotaFileSystemInputStreamSize = fileSystemSize = (int) new File(path).length();
            }
            return new FileInputStream(path);
        } catch (FileNotFoundException e) {
            logger.e(e);
            listenerManager.notifyError(FotaStage.None, FotaError.FOTA_BIN_FILE_NOT_FOUND);
            return null;
        }
    }

    public final List<FileStats> transfer(InputStream in, boolean fileSystem, byte mode) {
        List<FileStats> list = new ArrayList<>(Arrays.asList(new GetBatteryCommand(this),
                new QueryPartitionInfoCommand(this, new BytePair[]{fileSystem ? FILE_SYSTEM_PARTITION : FOTA_PARTITION}),
                new FotaStartCommand(this, new byte[]{mode}), new StartTransactionCommand(this),
                new GetEraseStatusCommand(this, in), new EraseFlashPartitionCommand(this), new RightFileTransfer(this),
                new CheckIntegrityStorageCommand(this)));
        if (fileSystem) {
            list.add(new StatusTransfer(this, new File(fileSystemPath)));
        }
        list.add(new QueryStateCommand(this, STATE_ENTRY));
        return list;
    }

    public final List<FileStats> partnerTransfer(InputStream in, boolean fileSystem) {
        List<FileStats> list = new ArrayList<>(Arrays.asList(new GetAvailableDstRelay(this), new GetBatteryRelay(this),
                new QueryPartitionInfoRelay(this, new BytePair[]{fileSystem ? FILE_SYSTEM_PARTITION : FOTA_PARTITION}),
                new FotaStartRelay(this, new byte[]{3}), new StartTransactionRelay(this),
                new GetEraseStatusRelay(this, in), new EraseFlashPartitionRelay(this), new WriteFlashRelay(this),
                new CheckIntegrityStorageRelay(this)));
        if (fileSystem) {
            list.add(new ComparePartitionFSRelay(this, new File(fileSystemPath)));
        }
        list.add(new QueryStateRelay(this, STATE_ENTRY));
        return list;
    }

    public final void commitSingle(int batteryThreshold) {
        singleState.batteryThreshold = batteryThreshold;
        queueEnabled = true;
        FileStats.doingCommit = true;
        startRun(Run.COMMIT, Arrays.asList(new GetBatteryCommand(this), new CommitCommand(this)));
    }

    public final void commitTws(int batteryThreshold) {
        dualState.batteryThreshold = batteryThreshold;
        queueEnabled = true;
        FileStats.doingCommit = true;
        startRun(Run.COMMIT, Arrays.asList(new GetAvailableDstRelay(this), new GetBatteryCommand(this),
                new GetBatteryRelay(this), new CommitRelay(this), new CommitCommand(this)));
    }

    public final void resetSingle(int batteryThreshold) {
        singleState.batteryThreshold = batteryThreshold;
        FileStats.doingCommit = true;
        startRun(Run.COMMIT, Arrays.asList(new GetBatteryCommand(this), new DetachResetCommand(this)));
    }

    public final void resetTws(int batteryThreshold) {
        dualState.batteryThreshold = batteryThreshold;
        FileStats.doingCommit = true;
        startRun(Run.COMMIT, Arrays.asList(new GetAvailableDstRelay(this), new GetBatteryCommand(this),
                new GetBatteryRelay(this), new DetachResetRelay(this), new DetachResetCommand(this)));
    }

    public final void cancelSingle() {
        startRun(Run.FINISH, Arrays.asList(new StopCommand(this, new byte[]{Role.AGENT.getId()}, (byte) 0)));
    }

    public final void cancelTws() {
        startRun(Run.FINISH, Arrays.asList(new StopCommand(this, new byte[]{Role.AGENT.getId(), Role.PARTNER.getId()}, (byte) 0)));
    }

    public final synchronized void destroy() {
        stopRun();
        fotaRunning = false;
        if (connection != null) {
            connection.removeHostStateListener(TAG);
            connection.removeHostPacketListener(TAG);
        }
    }

    /** Blocks until the link drops, at most ms. */
    public final void waitForDisconnect(int ms) {
        disconnectLatch = new CountDownLatch(1);
        try {
            disconnectLatch.await(ms, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            logger.e(e);
            Thread.currentThread().interrupt();
        }
    }

    // ---- what the stages learn ----

    @Override
    public final void onBatteryLevel(byte role, int level) {
        listenerManager.notifyStatus(role, level);
    }

    @Override
    public final void onError(FotaStage stage, FotaError error) {
        fail(stage, error);
    }

    @Override
    public final void onErrorMessage(FotaStage stage, FotaError error, String message) {
        fail(stage, error);
    }

    public final void setBatteryOk(boolean ok) {
        flashOperationAllowed = ok;
    }

    public final void setAudioChannel(byte channel) {
        this.channel = channel;
        agentRightSide = channel == 2;
    }

    public final void setChannel(byte channel) {
        partnerChannel = channel;
    }

    public final void notifyMmiResponse(String key, byte[] response, boolean notify) {
        if (notify) {
            listenerManager.notifyMessage(key + ": " + ByteUtils.toHexString(response));
        }
    }

    public final void sendRaw(String key, byte[] response, boolean notify) {
        notifyMmiResponse(key, response, notify);
    }

    public final void setFotaVersion(byte[] version) {
        agentVersion = new String(version, StandardCharsets.US_ASCII);
    }

    public final void setVersion(byte[] version) {
        partnerVersion = new String(version, StandardCharsets.US_ASCII);
    }

    public final void setFwInfo(byte[] info) {
        logger.d(TAG, "fw info: " + ByteUtils.toHexString(info));
    }

    public final void setRofsVersion(byte[] version) {
        listenerManager.notifyStageFinished(activeRole, new String(version, StandardCharsets.US_ASCII));
    }

    /** The state bytes, high byte first ("02 11" is 0x0211). */
    public final void setPartitionState(byte[] value) {
        agentStateText = ByteUtils.toHexString(value);
        agentFotaState = ByteUtils.bytesToU16(value[0], value[1]);
    }

    public final void setStatusValue(byte[] value) {
        partnerStateText = ByteUtils.toHexString(value);
        partnerFotaState = ByteUtils.bytesToU16(value[0], value[1]);
    }

    public final void setPartitionsShareAddress(boolean share) {
        dualMode = share;
        listenerManager.notifyBusyChanged(share);
    }

    public final void setPartitionsMatch(boolean share) {
        setPartitionsShareAddress(share);
    }

    public final void applyHeader(PacketHeader header) {
        partnerHeader = header;
    }

    public final int getFileSystemLength() {
        return fileSystemSize;
    }

    public final InputStream getFileSystemStream() throws IOException {
        return new FileInputStream(fileSystemPath);
    }

    // ---- running the stages ----

    public final synchronized void startRun(Run run, List<FileStats> list) {
        stopRun();
        this.run = run;
        stages = new LinkedList<>(list);
        nextStage();
    }

    public final synchronized void stopRun() {
        stopTimer();
        run = null;
        current = null;
        stages.clear();
    }

    public final synchronized void nextStage() {
        FileStats stage = stages.poll();
        current = stage;
        if (stage == null) {
            finishRun();
            return;
        }
        stage.build();
        if (current != stage) {
            return;
        }
        activeRole = stage.isRelay() ? Role.PARTNER : Role.AGENT;
        inFlight = 0;
        logger.d(TAG, "Started: " + stage.name());
        if (stage.packetQueue.isEmpty() && stage.isCompleted()) {
            nextStage();
        } else {
            sendMore(stage);
        }
    }

    /** Keeps up to four packets awaiting an answer (one in background mode). */
    public final synchronized void sendMore(FileStats stage) {
        int window = backgroundMode ? 1 : 4;
        BasePacket packet;
        while (inFlight < window && (packet = stage.packetQueue.poll()) != null) {
            send(packet);
            if (stage.expects()) {
                inFlight++;
            }
        }
        if (!stage.expects() && stage.packetQueue.isEmpty()) {
            nextStage();
        } else {
            startTimer(stage);
        }
    }

    public final void send(BasePacket packet) {
        if (packet.getStatus() == MmiStatus.NotSend) {
            packet.setStatus(MmiStatus.Sent);
        }
        connection.sendData(packet.getRaw());
    }

    public final synchronized boolean onPacket(byte[] packet) {
        FileStats stage = current;
        int id = ByteUtils.bytesToU16(packet[5], packet[4]);
        if (stage == null || !stage.isExpectedResp(id, packet[1], packet)) {
            return false;
        }
        stopTimer();
        inFlight = Math.max(0, inFlight - 1);
        MmiStatus status = stage.handleResp(packet);
        if (current != stage) {
            return true;
        }
        if (stage.isErrorOccurred() || status == MmiStatus.Error) {
            fail(stage.stage(), stage.getError() != null ? stage.getError() : FotaError.ERROR_STATUS);
            return true;
        }
        reportProgress(activeRole, stage, stage.getCompletedCount(), stage.totalCount);
        if (stage.isCompleted()) {
            logger.d(TAG, "Completed: " + stage.name());
            // Every block already erased: the erase that follows is skipped.
            if (stage.next == FileStats.Stage.CompareErase_stages) {
                for (Iterator<FileStats> it = stages.iterator(); it.hasNext(); ) {
                    FileStats queued = it.next();
                    if (queued instanceof EraseFlashPartitionCommand || queued instanceof EraseFlashPartitionRelay) {
                        it.remove();
                        break;
                    }
                }
            }
            nextStage();
        } else {
            sendMore(stage);
        }
        return true;
    }

    public final synchronized void finishRun() {
        Run ended = run;
        run = null;
        stopTimer();
        if (ended == Run.INFO || ended == Run.START) {
            if (tws) {
                listenerManager.notifyDataChanged(new DualInfo(channel, agentVersion, partnerVersion, agentStateText, partnerStateText));
            } else {
                listenerManager.notifyStateChanged(new AgentInfo(agentVersion, agentStateText, channel));
            }
        }
        if (ended == Run.START || ended == Run.TRANSFER) {
            FileStats.actionPending = true;
            if (tws) {
                handleTwsQueriedStates2();
            } else {
                handleQueriedStates2(agentFotaState);
            }
            if (!commandQueue.isEmpty()) {
                List<FileStats> queued = new ArrayList<>(commandQueue);
                commandQueue.clear();
                startRun(Run.FINISH, queued);
            } else if (ended == Run.START) {
                listenerManager.notifyWarning("Queried state: " + agentStateText);
            }
        } else if (ended == Run.FINISH) {
            listenerManager.notifyWarning("Finished");
            resetState();
            queueEnabled = false;
        }
    }

    public final synchronized void fail(FotaStage stage, FotaError error) {
        logger.d(TAG, "failed: " + stage + ", " + error);
        stopRun();
        fotaRunning = false;
        listenerManager.notifyError(stage, error);
        resetState();
    }

    public final synchronized void startTimer(final FileStats stage) {
        stopTimer();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                onTimeout(stage);
            }
        }, stage.timeoutMs);
    }

    public final synchronized void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /** Sends again what is unanswered, three times at most. */
    public final synchronized void onTimeout(FileStats stage) {
        if (stage != current) {
            return;
        }
        if (++stage.retryCount > 3) {
            fail(stage.stage(), FotaError.RESPONSE_TIMEOUT);
            return;
        }
        logger.d(TAG, "retry " + stage.retryCount + ": " + stage.name());
        inFlight = 0;
        for (BasePacket packet : stage.packetMap.values()) {
            if (packet.getStatus() != MmiStatus.Success) {
                send(packet);
                inFlight++;
            }
        }
        startTimer(stage);
    }
}
