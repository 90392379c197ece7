/*
 * Writes a state value to the device and acknowledges the reply. onStart sends the state as a
 * four-byte payload and files the packet under logTag. checkResp needs raceType 93 and status 0
 * and stops that packet on its first accepted reply.
 */
package fota.stage;

import app.cmd.frame.PayloadCmd7187;
import app.fota.FotaDevice;
import app.packet.BasePacket;
import valritec.ValriTec;

public class TwsWriteStateStage extends ValriTec {

    public int state;

    public TwsWriteStateStage(FotaDevice context, int state) {
        super(context);
        this.state = state;
        respRaceType = 93;
        logTag = "ValriTecTwsWriteState";
    }

    @Override
    public final void onStart() {
        // the state as two little-endian 16-bit copies
        final byte[] data = new byte[4];
        // Example: state 0x0102 gives [0x02, 0x01, 0x02, 0x01]; bits above the low 16 are dropped.
        data[0] = (byte) (state & 0xff);
        data[1] = (byte) (state >> 8 & 0xff);
        data[2] = (byte) (state & 0xff);
        data[3] = (byte) (state >> 8 & 0xff);
        BasePacket packet = new PayloadCmd7187(data);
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
