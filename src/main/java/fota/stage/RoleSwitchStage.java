/*
 * Sends a command with no payload, then waits for the device to disconnect before reporting its
 * error state. onStart files the packet under logTag. checkResp accepts any raceType: a nonzero
 * status flags RHO_FAIL, and otherwise the stored packet is stopped on its first accepted reply.
 */
package fota.stage;

import app.cmd.frame.NoPayloadCmd3287;
import app.fota.FotaDevice;
import app.fota.FotaStatus2;
import app.packet.BasePacket;
import valritec.ValriTec;

public class RoleSwitchStage extends ValriTec {

    public RoleSwitchStage(FotaDevice context) {
        super(context);
        respRaceType = 93;
        // 15 * 1000, matching the 15-second wait named in the log message.
        timeout = 15 * 1000;
        logTag = "ValriTecRoleSwitch";
    }

    @Override
    public final void onStart() {
        logger.d("", "fota_step = RHO");
        BasePacket packet = new NoPayloadCmd3287();
        raceId = packet.getCommandId();
        cmdQueue.offer(packet);
        stepCmds.put(logTag, packet);
    }

    @Override
    public final boolean isErrorOccurred() {
        // The wait happens only when no error was flagged, so a failed reply returns at once.
        if (!isErrorOccurred) {
            // wait for Disconnected/RHO Done event
            logger.d(logTag, "state = wait for Disconnected/RHO Done event with timeout 15 sec");
            device.waitForDisconnect();
        }
        return super.isErrorOccurred();
    }

    @Override
    public final boolean checkResp(int cmdId, byte[] payload, byte status, int raceType) {
        if (status != 0) {
            isErrorOccurred = true;
            errorCode = FotaStatus2.RHO_FAIL;
            return false;
        }

        BasePacket packet = stepCmds.get(logTag);
        if (packet.isStopped()) {
            return false;
        } else {
            packet.stop();
            return true;
        }
    }
}
