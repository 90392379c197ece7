/*
 * Sends a command with no payload and acknowledges the reply without reading its payload. onStart
 * files the packet under logTag. checkResp needs raceType 93 and status 0, then stops that packet;
 * once the packet reports stopped, every later reply is refused.
 */
package fota.stage;

import app.cmd.frame.NoPayloadCmd7184;
import app.fota.FotaDevice;
import app.packet.BasePacket;
import valritec.ValriTec;

public class TwsStartTransactionStage extends ValriTec {

    public TwsStartTransactionStage(FotaDevice context) {
        super(context);
        respRaceType = 93;
        logTag = "01_TwsStartTranscation";
    }

    @Override
    public final void onStart() {
        BasePacket packet = new NoPayloadCmd7184();
        raceId = packet.getCommandId();
        cmdQueue.offer(packet);
        stepCmds.put(logTag, packet);
    }

    @Override
    public final boolean checkResp(int cmdId, byte[] payload, byte status, int raceType) {
        if (raceType != 93) {
            logger.d(logTag, "state = raceType: " + raceType);
            return false;
        }
        if (status != 0) {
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
