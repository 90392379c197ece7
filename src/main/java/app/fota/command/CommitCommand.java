/*
 * Builds the commit request, marks a reset as pending, and decides the outcome from the response
 * status. A failed status clears the pending reset, and status 21 also flags a low-battery error.
 * Checking for an error blocks until the manager sees a disconnect or 15 seconds pass, unless an
 * error is already flagged. genPackets has to run before parseResponse, which looks the packet up
 * by stage name.
 */
package app.fota.command;

import java.io.ByteArrayOutputStream;

import model.FotaError;
import fota.BaseFotaManager;
import app.packet.BasePacket;
import app.packet.MmiStatus;
import stage.FileStats;

/**
 * @category Commit command
 */
public class CommitCommand extends FileStats {

    /**
     * Passed to waitForDisconnect as the longest wait, in milliseconds.
     */
    public final int commitTimeoutMs = 15000;

    public CommitCommand(BaseFotaManager phoenixMmiManager) {
        super(phoenixMmiManager);
        this.stageName = "05_Commit";
        this.commandId = 0x1C02;
        this.respType = 0x5B;
    }

    @Override
    public final void genPackets() {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // The payload is a count byte and one id byte per entry, without attributes; three entries
        // give four bytes.
        byteArrayOutputStream.write(partitionEntries.length);
        for (int i = 0; i < partitionEntries.length; i++) {
            byteArrayOutputStream.write(partitionEntries[i].partitionId);
        }
        byte[] dataPart = byteArrayOutputStream.toByteArray();

        addPacket(new BasePacket((byte) 0x5A, 0x1C02, dataPart));
        pendingReset = true;
    }

    @Override
    public final boolean isErrorOccurred() {
        if (!errorOccurred) {
            logger.d(stageName, "wait for disconnected event with timeout 15 sec");
            manager.waitForDisconnect(commitTimeoutMs);
        }
        return super.isErrorOccurred();
    }

    @Override
    public final MmiStatus parseResponse(int id, byte[] frame, byte status, int type) {
        logger.d(stageName, "resp status: " + status);
        BasePacket packet = packetMap.get(stageName);
        MmiStatus mmiStatus = null;

        // Status 0, -48 and -47 count as success; any other value is an error.
        if (status == 0 || status == -48 || status == -47) {
            mmiStatus = MmiStatus.Success;
        } else {
            mmiStatus = MmiStatus.Error;
            pendingReset = false;

            if (status == 21) {
                errorOccurred = true;
                fotaError = FotaError.BATTERY_LOW;
            }
        }
        packet.setStatus(mmiStatus);
        return packet.getStatus();
    }

    public final void addPacket(BasePacket commandPacket) {
        packetQueue.offer(commandPacket);
        this.packetMap.put(stageName, commandPacket);
    }

}
