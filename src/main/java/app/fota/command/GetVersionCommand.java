/*
 * Sends the given payload as a length-prefixed request. When the response marks its data as
 * present, it stores the version bytes on the manager. Data is taken only when byte 7 equals 1 and
 * the frame is longer than 9 bytes; otherwise the stored version is left as it was.
 */
package app.fota.command;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import fota.BaseFotaManager;
import app.packet.BasePacket;
import app.packet.MmiStatus;
import stage.FileStats;

/**
 * @category Get fota version
 */
public class GetVersionCommand extends FileStats {

    /**
     * Sent after a single length byte in genPackets.
     */
    public byte[] payloadData;

    /**
     * @param phoenixMmiManager the fota manager {@link BaseFotaManager}
     * @param payload
     */
    public GetVersionCommand(final BaseFotaManager phoenixMmiManager, byte[] payload) {
        super(phoenixMmiManager);
        this.stageName = "00_GetVersion";
        this.payloadData = payload;
        this.commandId = 0x1C07;
        this.respType = 0x5D;
    }

    public final void storeVersion(byte[] bytes) {
        manager.setFotaVersion(bytes);
    }

    /**
     * @return the mmi command status {@link MmiStatus}
     */
    @Override
    public final MmiStatus parseResponse(int id, byte[] frame, byte status, int type) {
        logger.d(stageName, "resp status: " + status);
        byte respStatus = frame[7];

        if (respStatus == 1 && frame.length > 9) {
            byte reserved = frame[8];
            byte dataLength = frame[9];
            // The declared length at byte 9 is read unsigned and cut to the bytes after offset 10:
            // a 16-byte frame declaring 200 copies 6 bytes, and a 10-byte frame stores an empty
            // array.
            int copyLength = Math.min(dataLength & 0xFF, frame.length - 10);
            byte[] dataBuf = new byte[copyLength];
            System.arraycopy(frame, 10, dataBuf, 0, copyLength);

            storeVersion(dataBuf);
        }

        // The result follows the status argument, independent of the status byte at offset 7.
        return toMmiStatus(status);
    }

    @Override
    public final void genPackets() {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        // Only the low eight bits of the length are kept in the prefix byte.
        byteArrayOutputStream.write(payloadData.length);
        try {
            byteArrayOutputStream.write(payloadData);
        } catch (IOException e) {
            e.printStackTrace();
        }

        byte[] dataPart = byteArrayOutputStream.toByteArray();

        BasePacket packet = new BasePacket((byte) 0x5A, 0x1C07);
        packet.setPayload(dataPart);

        addPacket(packet);
    }

    public final void addPacket(BasePacket commandPacket) {
        packetQueue.offer(commandPacket);
        this.packetMap.put(stageName, commandPacket);
    }
}
