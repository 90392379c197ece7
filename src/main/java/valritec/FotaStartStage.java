/*
 * Sends the start command with race id 0x1c08 and turns packet encryption on as the command is
 * queued. The payload is a control byte, then the ordinal of a storage value. The control byte is
 * 3 with the storage taken from the device payload when progress is kept, and 1 with the storage
 * taken from the device segment otherwise.
 */
package valritec;

import app.fota.FotaDevice;
import app.packet.BasePacket;

public class FotaStartStage extends ValriTec {

    public boolean keepProgress;

    public FotaStartStage(FotaDevice device, boolean keepProgress) {
        super(device);
        this.raceId = 0x1c08;
        this.keepProgress = keepProgress;
        this.respRaceType = 0x5D;
        logTag = "ValriTec_00_Start";
    }

    @Override
    public final void onStart() {
        int controlByte;
        byte arg;

        logger.d("", "fota_step = FOTA Start");

        // check the status for resuming
        if (keepProgress) {
            controlByte = 3;
            arg = (byte) device.getPayload().storage.ordinal();
        } else {
            arg = (byte) device.getSegment().storage.ordinal();
            controlByte = 1;
        }

        byte[] payload = new byte[] { (byte) controlByte, arg };

        BasePacket cmd = new BasePacket((byte) 0x5a, 0x1c08, payload);
        BasePacket.setEncrypted(true);

        // add cmd into queue
        this.cmdQueue.offer(cmd);
        this.stepCmds.put(logTag, cmd);
    }

    @Override
    public final boolean checkResp(int raceId, byte[] payload, byte status, int raceType) {
        // Any response to the unstopped command returns true, but only status zero stops it; any
        // other status switches encryption off again.
        BasePacket cmd = stepCmds.get(logTag);
        if (cmd.isStopped()) {
            return false;
        }
        if (status == 0x00) {
            cmd.stop();
        } else {
            BasePacket.setEncrypted(false);
        }
        return true;
    }
}
