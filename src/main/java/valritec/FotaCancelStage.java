/*
 * Sends one cancel command with race id 0x1c03. When a zero-status response arrives for that
 * command, the stage stops the command, turns packet encryption off and marks the device as
 * user-canceled. onStart stores the command in stepCmds under logTag, and checkResp reads it from
 * there, so onStart must run first.
 */
package valritec;

import app.fota.FotaDevice;
import app.fota.FotaStatus2;
import app.packet.BasePacket;

public class FotaCancelStage extends ValriTec {

    public boolean resumeMode;
    public byte reason;

    public FotaCancelStage(FotaDevice device, boolean resumeMode, byte reason) {
        super(device);
        this.raceId = 0x1c03;
        this.resumeMode = resumeMode;
        this.reason = reason;
        this.timeout = 3000;
        logTag = "ValriTec_06_Cancel";
    }

    @Override
    public final void onStart() {
        logger.d("", "fota_step = FOTA Cancel");

        // check the status for resuming
        byte op = resumeMode ? (byte) 0x3 : (byte) 0x1;
        // The op is 3 in resume mode and 1 otherwise, so resuming with reason r sends 0x07, 0x03,
        // r.
        byte[] payload = new byte[] { (byte) 0x07, op, this.reason };

        BasePacket cmd = new BasePacket((byte) 0x5a, 0x1c03, payload);

        // add cmd into queue
        this.cmdQueue.offer(cmd);
        this.stepCmds.put(logTag, cmd);
    }

    @Override
    public final boolean checkResp(int raceId, byte[] payload, byte status, int raceType) {
        if (status != 0x00)
            return false;
        BasePacket cmd = stepCmds.get(logTag);
        // A repeated response after the stop returns false and leaves the device status unchanged.
        if (cmd.isStopped()) {
            return false;
        }
        BasePacket.setEncrypted(false);
        cmd.stop();
        this.device.setStatus(FotaStatus2.USER_CANCELED);
        return true;
    }

}
