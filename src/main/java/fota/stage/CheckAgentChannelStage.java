/*
 * Sends a command with no payload and reads one flag from the reply. onStart files the packet in
 * stepCmds under logTag, and checkResp looks it up there. A reply needs raceType 91 and status 0;
 * checkResp stops the packet on the first accepted reply and refuses replies once it reports
 * stopped. The byte at payload offset 7 drives device.setActive, which is true only for 0x01.
 */
package fota.stage;

import app.cmd.frame.NoPayloadCmd3284;
import app.fota.FotaDevice;
import app.packet.BasePacket;
import valritec.ValriTec;

public class CheckAgentChannelStage extends ValriTec {

    public CheckAgentChannelStage(FotaDevice context) {
        super(context);
        logTag = "00_CheckAgentChannel";
    }

    @Override
    public final void onStart() {
        BasePacket packet = new NoPayloadCmd3284();
        raceId = packet.getCommandId();
        cmdQueue.offer(packet);
        stepCmds.put(logTag, packet);
    }

    @Override
    public final boolean checkResp(int cmdId, byte[] payload, byte status, int raceType) {
        if (raceType != 91) {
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
        boolean agentIsRight = payload[idx++] == 0x01;
        logger.d(logTag, "state = agentIsRight: " + agentIsRight);
        device.setActive(agentIsRight);
        return true;
    }
}
