package fota.race;

import app.packet.BasePacket;
import fota.base.BaseCommand;
import lorvevel.fota.FotaManager;

/** The device role (0x0CC4): the answer's byte 7 becomes the engine's device role. */
public class QueryRoleInfoCommand extends BaseCommand {
    public QueryRoleInfoCommand(FotaManager manager) {
        super(manager);
        tag = "20_QueryRoleInfo";
        commandId = 0x0CC4;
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
            fotaManager.setDeviceRole(packet[7]);
        }
        handleStatus(status);
    }
}
