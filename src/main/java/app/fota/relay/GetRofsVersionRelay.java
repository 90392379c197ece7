/*
 * Requests a version under packet id 7426 with a fixed payload built from the three offset fields,
 * then stores the version bytes from the reply on the device. The reply is read only when its
 * status is 0; otherwise an empty version is stored. In both cases the stage completes with status
 * 0 and result 0, so a bad reply does not fail this stage.
 */
package app.fota.relay;

import util.ByteUtils;
import fota.BaseFotaManager;
import model.FotaStage;
import stage.FileStats;
import app.packet.BasePacket;
import app.packet.MmiStatus;

import java.io.ByteArrayOutputStream;
import java.util.LinkedList;
import java.util.List;

public class GetRofsVersionRelay
        extends FileStats {

    /**
     * execute writes these in the order offsetLow, offsetZero, offsetHigh, and ByteUtils decides
     * how each is encoded.
     */
    public final int offsetHigh = 0x100;
    public final short offsetLow = (short) 0xff00;
    public final int offsetZero = 0;

    public GetRofsVersionRelay(BaseFotaManager fotaManager) {
        super(fotaManager);
        tag = "GetRofsVersionRelay";

        group = 3329;
        cmd = 93;
        packetId = 7426;
        respCmd = 91;
        expectsResponse = true;
        relayType = FotaStage.GetRofsVersion;
    }

    @Override
    public final void execute() {
        try {
            ByteArrayOutputStream packetStream = new ByteArrayOutputStream();
            packetStream.write(ByteUtils.shortToBytes(offsetLow));
            packetStream.write(ByteUtils.intToBytes(offsetZero));
            packetStream.write(ByteUtils.intToBytes(offsetHigh));
            packetStream.close();
            byte[] payload = packetStream.toByteArray();
            BasePacket packet = new BasePacket((byte) 90, 7426);
            packet.setPayload(payload);
            sendPacket(packet);
        } catch (Exception e) {
            log.e(e);
        }
    }

    public final void applyRofsVersion(byte[] bytes) {
        device.setRofsVersion(bytes);
    }

    @Override
    public final MmiStatus onResponse(int id, byte[] value, byte status, int type) {
        log.d(tag, "resp status: " + status);
        List<Byte> version = new LinkedList<>();
        if (status == 0) {
            // version string ends at the first 0x00 or 0xff byte
            for (int p = 7; p < value.length; p++) {
                byte b = value[p];
                if (b == 0 || b == -1) {
                    break;
                }
                version.add(b);
            }
        }
        // result and the completion status are forced to 0 even when the status check above
        // skipped the reply.
        this.result = 0;
        applyRofsVersion(toPrimitiveBytes(version.toArray()));

        return complete((byte) 0);
    }

    public final void sendPacket(BasePacket commandPacket) {
        BasePacket packet = wrap(commandPacket);
        queue.offer(packet);
        pending.put(tag, packet);
    }

    /**
     * Unboxes each element, which must be a Byte. A null array is logged and gives null. A null
     * element is logged and leaves that slot and every later one as 0.
     */
    public final byte[] toPrimitiveBytes(Object[] array)  {
        byte[] result = null;
        try {
            result = new byte[array.length];
            for (int i = 0; i < array.length; i++) {
                result[i] = (Byte) array[i];
            }
        } catch (Exception e) {
            log.e(e);
        }
        return result;
    }
}
