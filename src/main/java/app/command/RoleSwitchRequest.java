/*
 * Issues the role switch command: sendRequest queues a packet with no payload and records it by
 * tag, onResponse notes any device failure and marks that packet answered, and isRespStatusSuccess
 * arms the disconnect wait.
 */
package app.command;

import fota.base.BaseCommand;
import fota2.FotaCommand;
import fota2.FotaStatus2;
import lorvevel.fota.FotaManager;
import app.packet.BasePacket;
import app.packet.MmiStatus;

public class RoleSwitchRequest extends BaseCommand {

    public RoleSwitchRequest(FotaManager fotaManager) {
        super(fotaManager);
        tag = "29_RoleSwitch";
        commandId = 0x0CD7;
        subCommand = 0x5D;
        command = FotaCommand.RoleSwitch;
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
        // Returns false in every case; when a disconnect is expected, the 15-second device timeout
        // starts and status is preset to RHO_FAIL.
        if (waitingForDisconnect) {
            logger.debug(tag, "wait for Disconnected event with timeout 15 sec");
            device.startTimeout(timeoutMs);
            status = FotaStatus2.RHO_FAIL;
        }
        return false;
    }

    @Override
    public final void onResponse(int commandId, byte[] data, byte status, int remainder) {
        logger.debug(tag, "resp status: " + status);
        // Any nonzero status byte flags failure, yet the packet below is still marked Success.
        if (status != 0) {
            responseFailed = true;
            this.status = FotaStatus2.RHO_FAIL;
        }

        // Relies on sendRequest having stored this packet under tag.
        BasePacket packet = packetMap.get(tag);
        if (packet.getStatus() == MmiStatus.Success)
            return;
        packet.setStatus(MmiStatus.Success);
    }
}
