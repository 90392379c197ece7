package app.fota.relay;

import app.packet.BasePacket;
import calvivan.Race3586Packet;
import stage.FileStats;
import fota.BaseFotaManager;

public class ResumeDspRelay extends FileStats {
    public BasePacket packet;

    public ResumeDspRelay(BaseFotaManager sender) {
        super(sender);

        tag = "ResumeDspRelay";
        vendorId = 0xd01;
        commandGroup = 0x5d;
        commandId = 0x0e02;
        responseGroup = 0x5b;
        hasResponse = true;
    }

    public final BasePacket getPacket() {
        return packet;
    }

    public final void enqueue(BasePacket packet) {
        BasePacket pkt = wrapPacket(packet);
        queue.offer(pkt);
        sentPackets.put(tag, pkt);
    }

    @Override
    public final void buildPackets() {
        packet = new Race3586Packet();
        enqueue(packet);
    }
}
