/*
 * Sends a single AncSettingPacket carrying stateValue, and completes when the device acknowledges
 * it with a zero status.
 */
package app.fota.stage;

import app.fota.FotaDevice;
import app.packet.BasePacket;
import app.packet3.AncSettingPacket;
import valritec.ValriTec;

public class WriteStateStage extends ValriTec {

    public int stateValue;

    public WriteStateStage(FotaDevice device, int stateValue) {
        super(device);
        this.raceId = 7174;
        this.stateValue = stateValue;
        logTag = "ValriTec_WriteState";
    }

    @Override
    public final void onStart() {
        // State value as little-endian 16-bit
        byte[] stateValues = new byte[2];
        // Example: 0x1234 gives bytes 0x34, 0x12; bits above the low 16 are dropped.
        stateValues[0] = (byte) (0xff & stateValue);
        stateValues[1] = (byte) (0xff & (stateValue >> 8));

        AncSettingPacket settingPacket = new AncSettingPacket(stateValues);

        cmdQueue.offer(settingPacket);
        stepCmds.put(logTag, settingPacket);
    }

    @Override
    public final boolean checkResp(int id, byte[] resp, byte raceId, int type) {
        if (raceId != 0x00) {
            return false;
        }

        // The packet is looked up by logTag, so onStart must have run first; a second reply for
        // the stopped packet returns false.
        BasePacket packet = stepCmds.get(logTag);
        if (packet.isStopped()) {
            return false;
        }
        packet.stop();
        return true;
    }
}
