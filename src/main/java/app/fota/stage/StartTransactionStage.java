/*
 * Sends one AncResetPacket keyed in stepCmds by logTag. The response is accepted only if its
 * status is zero and the command has not already been stopped; nothing is read from the response
 * body.
 */
package app.fota.stage;

import app.fota.FotaDevice;
import app.packet.BasePacket;
import app.packet3.AncResetPacket;
import valritec.ValriTec;

public class StartTransactionStage extends ValriTec {
    public StartTransactionStage(FotaDevice device) {
        super(device);
        raceId = 0x1C0A;
        logTag = "01_StartTranscation";
    }

    @Override
    public final void onStart() {
        AncResetPacket cmd = new AncResetPacket();
        cmdQueue.offer(cmd);
        // remember the command to match its response
        stepCmds.put(logTag, cmd);
    }

    @Override
    public final boolean checkResp(int send_seq, byte[] packet, byte status, int race_type) {
        // if receive race success
        if (status != 0) {
            return false;
        }
        BasePacket basePacket = stepCmds.get(logTag);
        if (basePacket.isStopped()) {
            return false;
        }
        // Stopping records the answer, so a later duplicate hits the check above and returns
        // false.
        basePacket.stop();
        return true;
    }
}
