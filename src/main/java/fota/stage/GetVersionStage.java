/*
 * Asks for one role's version and routes the returned bytes to the device. onStart sends the role
 * as a one-byte payload and files the packet under logTag. checkResp needs raceType 93 and status
 * 0, stops that packet, then reads a mode byte, a length and that many bytes.
 */
package fota.stage;

import app.cmd.frame.PayloadCmd7175;
import app.fota.FotaDevice;
import app.packet.BasePacket;
import util.ByteUtils;
import valritec.ValriTec;

public class GetVersionStage extends ValriTec {

    public byte role;

    public GetVersionStage(FotaDevice context, byte role) {
        super(context);
        this.role = role;
        respRaceType = 93;
        logTag = "00_GetVersion";
    }

    @Override
    public final void onStart() {
        logger.d("", "fota_step = Get Version; role: " + ByteUtils.roleName(role));
        byte[] payload = { role };
        BasePacket packet = new PayloadCmd7175(payload);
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
        // The mode byte at offset 7 decides the route: 0x00 goes to appendData and 0x01 to
        // writeBuffer. Any other value drops the bytes but still returns true.
        byte ff = payload[idx++];
        int len = payload[idx++] & 0xFF;
        // The unsigned length at offset 8 must be nonzero and fit after offset 9; with a 12-byte
        // payload, at most 3 bytes are accepted.
        if (len == 0 || len > payload.length - idx) {
            return false;
        }

        byte[] version = new byte[len];
        System.arraycopy(payload, idx, version, 0, version.length);
        if (ff == 0x00) {
            device.appendData(version);
        } else if (ff == 0x01) {
            device.writeBuffer(version);
        }
        return true;
    }
}
