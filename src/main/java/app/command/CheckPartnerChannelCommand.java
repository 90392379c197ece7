package app.command;

import app.packet.BasePacket;
import app.packet.HeaderedPacket;
import fota.base.BaseCommand;
import fota2.FotaCommand;
import lorvevel.fota.FotaManager;
import protocol.packet.PacketHeader;
import protocol.packet.PacketParser;

/** The channel query (0x0CD4) relayed to the partner (0x0D01): done when the partner answers it. */
public class CheckPartnerChannelCommand extends BaseCommand {
    public CheckPartnerChannelCommand(FotaManager manager) {
        super(manager);
        tag = "20_CheckPartnerChannel";
        commandId = 0x0D01;
        commandType = 0x5D;
        command = FotaCommand.CheckAgentChannel;
    }

    @Override
    public final void enqueueRequest() {
        PacketHeader header = new PacketHeader();
        header.minor = 2;
        BasePacket packet = new HeaderedPacket(header, new BasePacket((byte) 0x5A, 0x0CD4, null));
        packetQueue.offer(packet);
        packetMap.put(tag, packet);
    }

    @Override
    public final void onResponse(int raceId, byte[] packet, byte status, int raceType) {
        handleStatus(PacketParser.getCode(PacketParser.getPayload(packet)));
    }
}
