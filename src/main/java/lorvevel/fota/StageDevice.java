package lorvevel.fota;

import app.fota.FotaDevice;
import app.fota.FotaStatus2;
import app.role.Role;
import fota.base.StageTask;
import fota2.FotaCommand;
import host.Connection;
import settings.DisplaySettings;
import valritec.ValriTec;
import valritec.ValriTec2;

import java.io.InputStream;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The older engine (FotaManager) as the device that ValriTec's stages run on: what the stages
 * report goes to the engine's own setters and listeners.
 */
public class StageDevice implements FotaDevice {
    public final FotaManager manager;
    public ValriTec2.StageType phase = ValriTec2.StageType.None;
    public DisplaySettings settings = new DisplaySettings();
    public byte storage;
    public byte partitionId;
    public int agentAddress;
    public int agentLength;
    public int partnerAddress;
    public int partnerLength;
    public Role progressRole = Role.AGENT;

    public StageDevice(FotaManager manager) {
        this.manager = manager;
    }

    @Override
    public boolean isEnabled() {
        return manager.isLongPacketMode();
    }

    @Override
    public void setActive(boolean agentIsRight) {
        manager.setDeviceFlag(agentIsRight);
    }

    /** The older engine has no busy-bit mode. */
    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public void setVerified(boolean longPacketMode) {
        manager.setLongPacketMode(longPacketMode);
    }

    @Override
    public void setPhase(ValriTec2.StageType stageType) {
        phase = stageType;
    }

    @Override
    public ValriTec2.StageType getPhase() {
        return phase;
    }

    @Override
    public boolean isComplete() {
        return manager.getDeviceFlag();
    }

    @Override
    public DisplaySettings getSegment() {
        return settings;
    }

    @Override
    public DisplaySettings getPayload() {
        return settings;
    }

    @Override
    public void advance() {
        manager.stopLongPacketTimer();
    }

    @Override
    public void recordResult(byte role, int level) {
        if (role == Role.AGENT.getId()) {
            manager.setAgentBattery(level);
        } else {
            manager.setPartnerBattery(level);
        }
        manager.listenerManager.notifyDataReceived(role, level);
    }

    @Override
    public void setTimeout(int length) {
        agentLength = length;
    }

    @Override
    public void setOption(Role role) {
        progressRole = role;
    }

    @Override
    public InputStream getInputStream() {
        return manager.agentStream != null ? manager.agentStream : manager.mainFileStream;
    }

    /** The transmit interval reaches the stages only in long-packet mode. */
    @Override
    public void setErrorCode(byte role, short interval) {
        if (isEnabled()) {
            ValriTec.setDelayMs(interval);
        }
    }

    @Override
    public int getIndex() {
        return agentAddress;
    }

    @Override
    public void setPayload(byte[] state) {
        manager.setHistoryState(state);
    }

    @Override
    public int getTotalSize() {
        return agentLength;
    }

    @Override
    public void setRetryCount(int length) {
        partnerLength = length;
    }

    @Override
    public void appendData(byte[] version) {
        manager.setAgentFwVersion(version);
    }

    @Override
    public void setStatus(FotaStatus2 error) {
        manager.listenerManager.notifyError(manager.currentStage != null ? manager.currentStage.getStageType() : FotaCommand.None,
                StageTask.toOlderCode(error));
    }

    @Override
    public byte getStatusByte() {
        return storage;
    }

    @Override
    public void setVersion(String message) {
        manager.listenerManager.notifyLog(message);
    }

    /** The time the stages wait for the engine's lock. */
    @Override
    public int getProgress() {
        return manager.pingLockTimeout;
    }

    @Override
    public void setProgress(int address) {
        partnerAddress = address;
    }

    @Override
    public int getPartnerStartAddress() {
        return partnerAddress;
    }

    @Override
    public void setIndex(int address) {
        agentAddress = address;
    }

    @Override
    public int getCount() {
        return partnerLength;
    }

    @Override
    public void setPaused(boolean flashAllowed) {
        manager.setCheckEnabled(flashAllowed);
    }

    @Override
    public void resetState() {
        manager.startLongPacketTimer();
    }

    @Override
    public Connection getConnection() {
        return manager.getConnection();
    }

    @Override
    public ReentrantLock getLock() {
        return manager.pingLock;
    }

    @Override
    public int getBufferSize() {
        return manager.getRetryIntervalMs();
    }

    @Override
    public InputStream getResponseStream() {
        return manager.partnerStream != null ? manager.partnerStream : manager.mainFileStream;
    }

    @Override
    public void setCommand(byte storage) {
        this.storage = storage;
    }

    @Override
    public void setAck(byte partitionId) {
        this.partitionId = partitionId;
    }

    @Override
    public int getChecksum() {
        return manager.getBatteryThreshold();
    }

    /** Arms the engine's answer timer. */
    @Override
    public boolean isTransferring() {
        manager.startDefaultRspTimer();
        return true;
    }

    @Override
    public void writeBuffer(byte[] version) {
        manager.setPartnerFwVersion(version);
    }

    @Override
    public void setPayloadAndMac(byte[] agentState, byte[] partnerState) {
        manager.setDualHistoryState(agentState, partnerState);
    }

    /** Waits up to 15 s for the link to drop. */
    @Override
    public void waitForDisconnect() {
        try {
            for (int i = 0; i < 150 && manager.getConnection().isConnected(); i++) {
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            manager.logger.e(e);
            Thread.currentThread().interrupt();
        }
    }
}
