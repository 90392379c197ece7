package app.fota.relay;

import app.packet.BasePacket;
import app.packet.MmiStatus;
import stage.FileStats;
import util.ByteUtils;
import fota.BaseFotaManager;

public class ReclaimNvkeyRelay extends FileStats {

    public short nvkeyId;

    public ReclaimNvkeyRelay(BaseFotaManager sender, short nvkey_id) {
        super(sender);

        tag = "ReclaimNvkeyRelay";
        vendorId = 0xd01;
        commandGroup = 0x5d;
        commandId = 0x0a03;
        responseGroup = 0x5b;
        hasResponse = true;
        nvkeyId = nvkey_id;
    }

    public final void enqueue(BasePacket packet) {
        BasePacket pkt = wrapPacket(packet);
        queue.offer(pkt);
        sentPackets.put(tag, pkt);
    }

    @Override
    public final void buildPackets() {
        byte[] payload = ByteUtils.shortToBytes(nvkeyId);
        BasePacket packet = new BasePacket(((byte) 0x5a), 0x0a03);
        packet.setPayload(payload);
        enqueue(packet);
    }

    @Override
    public final MmiStatus onResponse(int id, byte[] payload, byte status, int type) {
        logger.d(tag, "resp status: " + status);

        BasePacket packet = sentPackets.get(tag);


        if (status != 0x00) {
            packet.setStatus(MmiStatus.Success);
            retryCount = 0;
        } else {
            packet.setStatus(MmiStatus.Error);
        }

        return packet.getStatus();
    }
}
