/*
 * Sends the commit request for the partitions under packet id 7170 and judges success from the
 * response status. Before reporting errors it waits for the device to disconnect. The committed
 * flag is set as soon as the request is queued, and in this class only a non-success response
 * clears it. Status 0x15 also records low battery and marks the link as already disconnected, so
 * isErrorOccurred skips its wait.
 */
package app.fota.relay;

import fota.BaseFotaManager;
import model.FotaError;
import stage.FileStats;
import app.packet.BasePacket;
import app.packet.MmiStatus;

import java.io.ByteArrayOutputStream;

public class CommitRelay
        extends FileStats {

    /**
     * This is the upper bound for the disconnect wait in isErrorOccurred; 15000 ms is logged as 15
     * sec.
     */
    public final int commitTimeoutMs = 15000;

    public CommitRelay(BaseFotaManager fotaManager) {
        super(fotaManager);
        tag = "05_CommitRelay";

        group = 3329;
        cmd = 91;
        packetId = 7170;
        respCmd = 91;
        expectsResponse = true;
    }

    @Override
    public final void execute() {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        packet.write(partitionEntries.length);
        for (int p = 0; p < partitionEntries.length; p++) {
            packet.write(partitionEntries[p].partitionId);
        }
        byte[] data = packet.toByteArray();
        BasePacket commandPacket = new BasePacket((byte) 90, 7170, data);
        sendPacket(commandPacket);
        // This is set before any response arrives, and onResponse resets it on failure.
        committed = true;
    }

    @Override
    public final MmiStatus onResponse(int id, byte[] value, byte status, int type) {
        log.d(tag, "resp status: " + status);
        BasePacket result = pending.get(tag);

        switch (status) {
            // Statuses 0, -48 and -47 all count as success, and any other value fails the stage.
            case 0:
            case -48:
            case -47:
                result.setStatus(MmiStatus.Success);
                break;

            default:
                result.setStatus(MmiStatus.Error);
                committed = false;
                if (status == 0x15) {
                    disconnected = true;
                    error = FotaError.BATTERY_LOW;
                }
                break;
        }

        return result.toResult();
    }

    @Override
    public final boolean isErrorOccurred() {
        // This blocks for up to commitTimeoutMs unless a disconnect is already recorded, then
        // leaves the verdict to the base class.
        if (!disconnected) {
            log.d(tag, "wait for disconnected event with timeout " + (commitTimeoutMs/1000) + " sec");
            device.waitForDisconnect(commitTimeoutMs);
        }
        return super.isErrorOccurred();
    }

    public final void sendPacket(BasePacket commandPacket) {
        BasePacket packet = wrap(commandPacket);
        queue.offer(packet);
        pending.put(tag, packet);
    }
}
