package fota.command;

import app.packet.BasePacket;
import fota.base.BaseCommand;
import fota2.FotaCommand;
import lorvevel.fota.FotaManager;

/** The channel of a single device (0x0CD4): the answer's byte 7 becomes the engine's device channel. */
public class QuerySingleInfoCommand extends BaseCommand {
    public QuerySingleInfoCommand(FotaManager manager) {
        super(manager);
        tag = "20_QuerySingleInfo";
        commandId = 0x0CD4;
        command = FotaCommand.CheckAgentChannel;
    }

    @Override
    public final void enqueueRequest() {
        BasePacket packet = new BasePacket((byte) 0x5A, commandId, null);
        packetQueue.offer(packet);
        packetMap.put(tag, packet);
    }

    @Override
    public final void onResponse(int raceId, byte[] packet, byte status, int raceType) {
        if (status == 0) {
            fotaManager.setDeviceChannel(packet[7]);
        }
        handleStatus(status);
    }
}
