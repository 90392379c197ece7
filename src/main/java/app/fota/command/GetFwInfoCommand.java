/*
 * Sends the given payload as a length-prefixed request, then copies the data block of the response
 * to the manager as firmware info. The copied length is the declared length at byte 9, limited to
 * what the frame really holds after byte 10. A short or truncated frame therefore stores fewer
 * bytes, or none, instead of failing.
 */
package app.fota.command;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import fota.BaseFotaManager;
import app.packet.BasePacket;
import app.packet.MmiStatus;
import stage.FileStats;

public class GetFwInfoCommand extends FileStats {

    public byte[] payload;

    public GetFwInfoCommand(BaseFotaManager phoenixMmiManager, byte[] payload) {
        super(phoenixMmiManager);
        this.stageName = "00_GetFwInfo";
        this.payload = payload;
        this.commandId = 0x1C09;
        this.respType = 0x5D;
    }

    public final void storeFwInfo(byte[] bArr) {
        manager.setFwInfo(bArr);
    }

    @Override
    public final MmiStatus parseResponse(int id, byte[] frame, byte status, int type) {
        logger.d(stageName, "resp status: " + status);
        byte respStatus = frame[7];
        byte dataLength = frame.length > 9 ? frame[9] : 0;
        // Example: a 14-byte frame declaring 8 bytes copies min(8, 4) = 4 bytes from offset 10; a
        // frame of 9 bytes or fewer copies none.
        int copyLength = Math.min(dataLength & 0xFF, Math.max(0, frame.length - 10));

        byte[] dataBuf = new byte[copyLength];
        if (copyLength > 0) {
            System.arraycopy(frame, 10, dataBuf, 0, copyLength);
        }

        storeFwInfo(dataBuf);

        // The result follows the status argument, not the status byte read at offset 7.
        return toMmiStatus(status);
    }

    @Override
    public final void genPackets() {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        // Only the low eight bits of the payload length are written as the prefix byte.
        byteArrayOutputStream.write(payload.length);
        try {
            byteArrayOutputStream.write(payload);
        } catch (IOException e) {
            e.printStackTrace();
        }

        byte[] dataPart = byteArrayOutputStream.toByteArray();

        BasePacket packet = new BasePacket((byte) 0x5A, 0x1C09);
        packet.setPayload(dataPart);

        addPacket(packet);
    }

    public final void addPacket(BasePacket commandPacket) {
        packetQueue.offer(commandPacket);
        this.packetMap.put(stageName, commandPacket);
    }
}
