/*
 * Sends one integrity-check command for a fixed recipient and reads a single response. onStart
 * queues a payload of three bytes: a leading 1, the recipient, then the device status byte. It
 * also records the command in stepCmds under logTag, which is how checkResp finds it again. On
 * status 0, checkResp stops the command and sets mSkipTypes to None. Any other status sets
 * isErrorOccurred and marks the WritePartnerStateCheckIntegrity stages to be skipped.
 */
package app.fota.stage;

import java.io.ByteArrayOutputStream;

import app.fota.FotaDevice;
import app.packet.BasePacket;
import valritec.ValriTec;
import valritec.ValriTec2;

public class CheckIntegrityRelayStage extends ValriTec {
    /**
     * Defaults to 1 and is written as the second payload byte.
     */
    public byte recipient = 1; //Recipient index.
    public boolean completed = false;

    public CheckIntegrityRelayStage(FotaDevice device) {
        super(device);
        raceId = 0x1C01;
        logTag = "ValriTec_04_CheckIntegrityRelay";
        respRaceType = 93;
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
            // completed is set as soon as the recorded command is found and before the status is
            // examined, so isCompleted turns true on failure as well.
            completed = true;
            if (basePacket.isStopped()) {
                // A response arriving after the command was already stopped is rejected here.
                return false;
            }
        }

        byte recipientCount = (byte) packet[7];
        logger.d(logTag, String.format("state = recipientCount: %02X", recipientCount));

        // This local shadows the recipient field and is only logged.
        byte recipient = (byte) packet[8];
        logger.d(logTag, String.format("state = recipient: %02X", recipient));

        byte storageType = (byte) packet[9];
        logger.d(logTag, String.format("state = storageType: %02X", storageType));
        // On success nothing is skipped and completedTaskCount is left unchanged.
        if (status == 0) {
            basePacket.stop();
            mSkipTypes = ValriTec2.StageType.None;
            return true;
        }
        mSkipTypes = ValriTec2.StageType.WritePartnerStateCheckIntegrity_stages;
        isErrorOccurred = true;
        return true;
    }

}
