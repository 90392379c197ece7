/*
 * Requests one role's battery reading and compares it with a threshold taken from
 * device.getChecksum. onStart sends the role as a one-byte payload and files the packet under
 * logTag. checkResp treats status 2 as accepted with no reading. A status 0 reply yields a level:
 * setPaused(true) when the level meets the threshold, and setPaused(false) plus BATTERY_LEVEL_LOW
 * when it falls below.
 */
package fota.stage;

import app.cmd.frame.PayloadCmd3286;
import app.fota.FotaDevice;
import app.fota.FotaStatus2;
import app.packet.BasePacket;
import util.ByteUtils;
import valritec.ValriTec;

import java.util.Locale;

public class TwsGetBatteryStage extends ValriTec {

    public byte lastBatteryStatus = 0;
    public byte role;

    public TwsGetBatteryStage(FotaDevice context, byte role) {
        super(context);
        this.role = role;
        respRaceType = 93;
        expectedRespRaceType = 91;
        logTag = "00_TwsGetBattery";
    }

    @Override
    public final void onStart() {
        logger.d("", "fota_step = Get Battery; role: " + ByteUtils.roleName(role));
        byte[] payload = { role };
        BasePacket packet = new PayloadCmd3286(payload);
        raceId = packet.getCommandId();
        cmdQueue.offer(packet);
        stepCmds.put(logTag, packet);
    }

    @Override
    public final boolean checkResp(int cmdId, byte[] payload, byte status, int raceType) {
        // The packet is fetched before the status check because the status 2 path also stops it,
        // without checking whether it was already stopped.
        BasePacket packet = stepCmds.get(logTag);
        if (status != 0) {
            if (status == 2) {
                packet.stop();
                isRespSuccess = true;
                device.setPaused(true);
                return true;
            } else {
                return false;
            }
        }

        if (packet.isStopped()) {
            return false;
        }
        // A reply whose byte at offset 1 is 91 is refused without stopping the packet.
        if (payload[1] == 91) {
            return false;
        } else {
            packet.stop();
        }

        byte idx = 7;
        byte ff = payload[idx++];
        byte batteryStatus = payload[idx++];
        // The level is read unsigned: a status byte of 0xC8 is -56 as a byte but level 200. With a
        // threshold of 30, level 25 flags the error and still returns true.
        int level = batteryStatus & 0xFF;
        if (level < device.getChecksum()) {
            device.setPaused(false);
            isErrorOccurred = true;
            errorCode = FotaStatus2.BATTERY_LEVEL_LOW;
        } else {
            device.setPaused(true);
        }

        logger.d(logTag, String.format(Locale.US, "state = agentOrClient: %d; batteryStatus: %d", ff, batteryStatus));
        device.recordResult(ff, level);
        return true;
    }
}
