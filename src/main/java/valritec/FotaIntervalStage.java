/*
 * Sends a command with race id 0x1C1C that sets the transmit interval. checkResp accepts only a
 * 0x5D response with status zero for the command that onStart stored in stepCmds under logTag. It
 * copies the response's error code onto the device and then stops the command.
 */
package valritec;

import app.fota.FotaDevice;
import app.packet.BasePacket;
import util.ByteUtils;

public class FotaIntervalStage extends ValriTec {

    public byte interval;

    public FotaIntervalStage(FotaDevice device, byte interval) {
        super(device);
        this.interval = interval;
        this.raceId = 0x1C1C;
        this.respRaceType = 0x5D;
        logTag = "ValriTec_07";
    }

    @Override
    public final void onStart() {
        logger.d("", "fota_step = Query Transmit Interval");

        // set interval
        byte[] payload = new byte[] { (byte) 0x01, this.interval };

        BasePacket cmd = new BasePacket((byte) 0x5a, this.raceId, payload);

        // add cmd into queue
        this.cmdQueue.offer(cmd);
        this.stepCmds.put(logTag, cmd);
    }

    @Override
    public final boolean checkResp(int raceId, byte[] payload, byte status, int raceType) {
        if (raceType != this.respRaceType) {
            logger.d(logTag, "state = raceType: " + raceType);
            return false;
        }
        if (status != 0x00) {
            return false;
        }
        BasePacket cmd = stepCmds.get(logTag);
        if (cmd.isStopped()) {
            return false;
        }

        // Byte 8 is the high part, and bytes 10 and 9 are passed to toShort in that order, so the
        // payload must hold at least 11 bytes.
        byte errorCodeHigh = payload[8];
        short errorCode = ByteUtils.toShort(payload[10], payload[9]);
        this.device.setErrorCode(errorCodeHigh, errorCode);
        cmd.stop();
        return true;
    }

}
