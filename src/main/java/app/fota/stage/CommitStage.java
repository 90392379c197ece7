/*
 * Sends the commit command with a one-byte zero payload and accepts its response once. A non-zero
 * status records COMMIT_FAIL. When no error is set, calling isErrorOccurred blocks on
 * device.waitForDisconnect before returning the inherited result. The caller's error check
 * therefore also waits for the link to drop.
 */
package app.fota.stage;

import app.fota.FotaDevice;
import app.fota.FotaStatus2;
import app.packet.BasePacket;
import valritec.ValriTec;

public class CommitStage extends ValriTec {
    public CommitStage(FotaDevice device) {
        super(device);
        raceId = 0x1C02;
        respRaceType = 90;
        logTag = "05_Commit";
    }

    @Override
    public final void onStart() {
        logger.d("", "fota_step = Commit");

        byte[] payload = {(byte) 0x00};
        BasePacket cmd = new BasePacket((byte) 90, raceId, payload);
        cmdQueue.offer(cmd);

        // remember the command to match its response
        stepCmds.put(logTag, cmd);
    }

    @Override
    public final boolean isErrorOccurred() {
        if (!isErrorOccurred) {
            logger.d(logTag, "state = wait for Disconnected/RHO Done event with timeout 15 sec");
            // Skipped when an error is already set, so a failed commit returns without waiting.
            device.waitForDisconnect();
        }

        return super.isErrorOccurred();
    }

    @Override
    public final boolean checkResp(int send_seq, byte[] packet, byte status, int race_type) {
        // if receive race success
        if (status != 0) {
            isErrorOccurred = true;
            errorCode = FotaStatus2.COMMIT_FAIL;
            return false;
        }
        BasePacket basePacket = stepCmds.get(logTag);
        if (basePacket.isStopped()) {
            return false;
        }
        basePacket.stop();
        return true;
    }
}
