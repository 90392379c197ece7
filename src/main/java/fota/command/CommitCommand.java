/*
 * Implements the commit step of the update: it queues one request packet, and on a reply it marks
 * that packet and reports completion.
 */
package fota.command;

import lorvevel.fota.FotaManager;
import fota.base.BaseCommand;
import fota2.FotaCommand;
import fota2.FotaRecoveryStep;
import app.packet.BasePacket;
import app.packet.MmiStatus;

public class CommitCommand extends BaseCommand {

    public CommitCommand(FotaManager fotaManager) {
        super(fotaManager);
        tag = "19_Commit";
        commandId = 0x1C02;
        commandType = 0x5B;
        step = FotaCommand.Commit;
    }

    @Override
    public final void enqueueRequest() {
        BasePacket commandPacket = new BasePacket((byte) 0x5C, commandId, new byte[]{0x00});
        packetQueue.offer(commandPacket);
        // Stored under tag so onResponse finds this same packet to mark.
        _pendingTagPacketTable.put(tag, commandPacket);
    }

    @Override
    public final void onResponse(int lockId, byte[] data, byte status, int dataElemAmount) {
        logger.d(tag, "resp status: " + status);

        BasePacket packet = _pendingTagPacketTable.get(tag);
        // Status 0 marks the packet Success and reports FotaComplete to the manager; any other
        // status marks it NotSend with no report.
        if (status == 0) {
            packet.setStatus(MmiStatus.Success);
            fotaManager.notifyRecoveryStep(FotaRecoveryStep.FotaComplete);
        } else {
            packet.setStatus(MmiStatus.NotSend);
        }
    }
}
