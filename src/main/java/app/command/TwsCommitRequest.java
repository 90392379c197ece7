/*
 * Issues the TWS commit command: sendRequest queues a packet with no payload, recorded by tag, and
 * onResponse either marks it Success and pushes FotaComplete as the next step, or resets it to
 * NotSend with COMMIT_FAIL.
 */
package app.command;

import fota.base.BaseCommand;
import fota2.FotaCommand;
import fota2.FotaStatus2;
import fota2.FotaStep;
import lorvevel.fota.FotaManager;
import app.packet.BasePacket;
import app.packet.MmiStatus;

public class TwsCommitRequest extends BaseCommand {

    public TwsCommitRequest(FotaManager fotaManager) {
        super(fotaManager);
        tag = "29_TwsCommit";
        commandId = 0x1C11;
        subCommand = 0x5B;
        command = FotaCommand.TwsCommit;
        timeoutMs = 15 * 1000;
    }

    @Override
    public final void sendRequest() {
        BasePacket packet = new BasePacket((byte) 90, commandId, null);
        commandQueue.offer(packet);
        packetMap.put(tag, packet);
    }

    @Override
    public final boolean isRespStatusSuccess() {
        // Always returns false; with a disconnect pending it starts the 15-second timeout and
        // presets COMMIT_FAIL.
        if (waitingForDisconnect) {
            logger.debug(tag, "wait for Disconnected event with timeout 15 sec");
            device.startTimeout(timeoutMs);
            status = FotaStatus2.COMMIT_FAIL;
        }
        return false;
    }

    @Override
    public final void onResponse(int commandId, byte[] data, byte status, int remainder) {
        logger.debug(tag, "resp status: " + status);
        BasePacket packet = packetMap.get(tag);
        // Status byte 0 is success; on any other value the packet goes back to NotSend rather than
        // Success, and no FotaComplete step is queued.
        if (status == 0) {
            packet.setStatus(MmiStatus.Success);
            stepQueue.push(FotaStep.FotaComplete);
        } else {
            packet.setStatus(MmiStatus.NotSend);
            this.status = FotaStatus2.COMMIT_FAIL;
        }
    }
}
