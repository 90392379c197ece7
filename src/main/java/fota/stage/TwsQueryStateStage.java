/*
 * Queries a state record and passes four reply bytes to the device as two pairs. raceId is preset
 * to 7186 and replaced in onStart by the packet's command id. checkResp needs raceType 93 and
 * status 0, and stops the packet filed under logTag on its first accepted reply.
 */
package fota.stage;

import app.cmd.frame.NoPayloadCmd7186;
import app.fota.FotaDevice;
import app.packet.BasePacket;
import valritec.ValriTec;

public class TwsQueryStateStage extends ValriTec {

    public TwsQueryStateStage(FotaDevice context) {
        super(context);
        raceId = 7186;
        respRaceType = 93;
        logTag = "00_TwsQueryState";
    }

    @Override
    public final void onStart() {
        logger.d("", "fota_step = FOTA TwsQueryState");

        BasePacket packet = new NoPayloadCmd7186();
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
        }

        byte idx = 7;
        byte left = payload[idx++];
        byte right = payload[idx++];
        byte role = payload[idx++];
        byte status1 = payload[idx++];

        // Bytes at offsets 7 and 8 form the first pair and offsets 9 and 10 the second; both pairs
        // go to setPayloadAndMac.
        byte[] payload1 = { left, right };
        byte[] payload2 = { role, status1 };
        device.setPayloadAndMac(payload1, payload2);
        return true;
    }
}
