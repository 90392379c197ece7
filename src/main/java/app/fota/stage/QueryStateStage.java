/*
 * Sends one AncQueryPacket stored under logTag. On the first successful response, it hands bytes 7
 * and 8 to device.setPayload as a two-byte array.
 */
package app.fota.stage;

import app.fota.FotaDevice;
import app.packet.BasePacket;
import app.packet3.AncQueryPacket;
import valritec.ValriTec;

public class QueryStateStage extends ValriTec {
    public QueryStateStage(FotaDevice device) {
        super(device);

        raceId = 0x1C04;
        logTag = "00_QueryState";
    }

    @Override
    public final void onStart() {
        logger.d("", "fota_step = FOTA QueryState");

        AncQueryPacket cmd = new AncQueryPacket();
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
        // A repeated response for a stopped command returns false without touching the device.
        if (basePacket.isStopped()) {
            return false;
        }
        basePacket.stop();
        // Only these two bytes are kept; anything after byte 8 is ignored.
        byte[] abResp = new byte[2];
        abResp[0] = packet[7];
        abResp[1] = packet[8];
        device.setPayload(abResp);
        return true;
    }
}
