/*
 * Runs an integrity check for a recipient chosen by the caller; the command is built like the
 * relay variant but the outcome rules differ. onStart queues one command with payload {1,
 * recipient, status byte}, keyed in stepCmds by logTag. On success, checkResp skips the
 * WritePartnerStateCheckIntegrity stages unless the device phase is All_stages. A failure reported
 * for recipient 1 still counts as done, with those stages skipped. Any other failure sets
 * isErrorOccurred.
 */
package app.fota.stage;

import java.io.ByteArrayOutputStream;

import app.fota.FotaDevice;
import app.packet.BasePacket;
import valritec.ValriTec;
import valritec.ValriTec2;

public class CheckIntegrityStage extends ValriTec {
    public boolean completed = false;
    public byte recipient;

    public CheckIntegrityStage(FotaDevice device, byte recipient) {
        super(device);
        raceId = 0x1C01;
        this.recipient = recipient;
        respRaceType = 93;
        logTag = "04_CheckIntegrity";
    }

    @Override
    public final void onStart() {
        byte[] abPayload;
        BasePacket cmd = new BasePacket((byte) 90, 0x1C01);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        buffer.write(1);
        buffer.write(recipient);
        buffer.write(device.getStatusByte());
        abPayload = buffer.toByteArray();
        cmd.setPayload(abPayload);
        cmdQueue.offer(cmd);
        // remember the command to match its response
        stepCmds.put(logTag, cmd);
    }

    @Override
    public final boolean isCompleted() {
        return completed;
    }

    @Override
    public final boolean checkResp(int send_seq, byte[] packet, byte status, int race_type) {
        // if receive race success
        BasePacket basePacket = stepCmds.get(logTag);
        if (null != basePacket) {
            // Marked completed before the status is looked at, so the stage ends whatever the
            // outcome.
            completed = true;
            if (basePacket.isStopped()) {
                return false;
            }
        }
        byte recipientCount = (byte) packet[7];
        logger.d(logTag, String.format("state = recipientCount: %02X", recipientCount));

        // Read from response byte 8 and shadowing the field; the recipient test below uses this
        // value, not the constructor argument.
        byte recipient = (byte) packet[8];
        logger.d(logTag, String.format("state = recipient: %02X", recipient));

        byte storageType = (byte) packet[9];
        logger.d(logTag, String.format("state = storageType: %02X", storageType));

        if (status == 0) {
            basePacket.stop();
            ValriTec2.StageType type;
            if (device.getPhase() != ValriTec2.StageType.All_stages) {
                type = ValriTec2.StageType.WritePartnerStateCheckIntegrity_stages;
            } else {
                type = ValriTec2.StageType.None;
            }
            mSkipTypes = type;
            // completedTaskCount grows only on the two non-error paths.
            completedTaskCount += 1;
            return true;
        }
        // Example: status 1 with byte 8 equal to 1 takes this branch and counts as done; the same
        // status with byte 8 equal to 0 falls through to the error path.
        if (recipient == 1) {
            basePacket.stop();
            mSkipTypes = ValriTec2.StageType.WritePartnerStateCheckIntegrity_stages;
            completedTaskCount += 1;
            return true;
        }
        mSkipTypes = ValriTec2.StageType.WritePartnerStateCheckIntegrity_stages;
        isErrorOccurred = true;
        return true;
    }

}
