/*
 * Requests a fixed block read described by three values and stores the version text from the
 * response on the manager. The bytes are gathered into a list, turned back into an array and
 * stored, so any nonzero status stores an empty array. The retry count is cleared, and the result
 * is always toMmiStatus of 0, whatever status arrived.
 */
package app.fota.command;

import java.io.ByteArrayOutputStream;
import java.util.LinkedList;
import java.util.List;

import model.FotaStage;
import fota.BaseFotaManager;
import app.packet.BasePacket;
import app.packet.MmiStatus;
import stage.FileStats;
import util.ByteUtils;

/**
 * @category Get Rofs version
 */
public class GetRofsVersionCommand extends FileStats {

    /**
     * Evaluates to -256 and is written first, as a short.
     */
    public final short startAddress = (short) 256 * -1;
    public final int partitionOffset = 0;
    /**
     * Written third, after the short start address and the int offset.
     */
    public final int blockSize = 256;


    /**
     * @param phoenixMmiManager the fota manager {@link BaseFotaManager}
     */
    public GetRofsVersionCommand(final BaseFotaManager phoenixMmiManager) {
        super(phoenixMmiManager);

        this.stageName = "00_GetRofsVersion";
        this.commandId = 0x1D02;
        this.respType = 0x5B;
        this.operation = FotaStage.GetRofsVersion;
    }

    public final void storeRofsVersion(byte[] bytes) {
        manager.setRofsVersion(bytes);
    }

    @Override
    public final MmiStatus parseResponse(int id, byte[] frame, byte status, int type) {
        logger.d(stageName, "resp status: " + status);

        // Collected as boxed bytes because the version length is not known in advance.
        List<Byte> bytes = new LinkedList<>();

        // The version is read only when status is 0, from offset 7 up to the first 0x00 or 0xFF byte or
        // the end of the array; bytes 31 2E 32 00 store three bytes.
        if (status == 0) {
            // read rofs version
            for (int j = 7; j < frame.length; j++) {
                byte value = frame[j];
                if (value == 0 || value == (byte) 0xff) {
                    break;
                }
                bytes.add(value);
            }
        }

        this.retryCount = 0;
        storeRofsVersion(toBytes(bytes.toArray()));

        return toMmiStatus((byte) 0);
    }

    /**
     * Unboxes each element, which must be a Byte. Any exception is logged and the array filled so
     * far is returned, or null when toConvert is null.
     */
    public final byte[] toBytes(Object[] toConvert) {
        byte[] bytes = null;
        try {
            bytes = new byte[toConvert.length];

            for (int i = 0; i < toConvert.length; i++) {
                bytes[i] = (Byte) toConvert[i];
            }
        } catch (Exception e) {
            logger.e(e);
        }
        return bytes;
    }

    @Override
    public final void genPackets() {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byteArrayOutputStream.write(ByteUtils.shortToBytes(startAddress));
            byteArrayOutputStream.write(ByteUtils.intToBytes(partitionOffset));
            byteArrayOutputStream.write(ByteUtils.intToBytes(blockSize));

            byteArrayOutputStream.close();

            byte[] dataPart = byteArrayOutputStream.toByteArray();

            BasePacket packet = new BasePacket((byte) 0x5A, 0x1D02);
            packet.setPayload(dataPart);

            addPacket(packet);
        } catch (Exception e) {
            // Any failure while building is logged, and then no packet is queued.
            logger.e(e);
        }
    }

    public final void addPacket(BasePacket commandPacket) {
        packetQueue.offer(commandPacket);
        this.packetMap.put(stageName, commandPacket);
    }
}
