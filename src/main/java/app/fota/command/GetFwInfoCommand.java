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
    public final MmiStatus parseResponse(int i, byte[] bArr, byte b, int commandId) {
        logger.d(stageName, "resp status: " + b);
        byte respStatus = bArr[7];
        // Clamp the declared length to the bytes that actually follow offset 10: a 20-byte
        // response declaring 16 copies only 10.
        byte dataLength = bArr.length > 9 ? bArr[9] : 0;
        int copyLength = Math.min(dataLength & 0xFF, Math.max(0, bArr.length - 10));

        byte[] dataBuf = new byte[copyLength];
        if (copyLength > 0) {
            System.arraycopy(bArr, 10, dataBuf, 0, copyLength);
        }

        storeFwInfo(dataBuf);

        // The result follows b, not the status byte read at offset 7.
        return toMmiStatus(b);
    }

    @Override
    public final void genPackets() {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        // One-byte length prefix: low eight bits of payload.length.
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
