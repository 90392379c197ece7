/*
 * Requests the partner's battery level with a BatteryPacket whose payload is a single 0 byte, then
 * compares the reported level with the configured threshold. The level is recorded in stats under
 * the partner's role id. A level below the threshold marks the battery as not OK, flags the stage
 * as disconnected with BATTERY_LOW, and replaces the status passed to complete.
 */
package app.fota.relay;

import app.role.Role;
import fota.BaseFotaManager;
import model.FotaError;
import model.FotaStage;
import stage.FileStats;
import app.packet.BasePacket;
import app.packet.MmiStatus;

import java.util.Locale;

public class GetBatteryRelay
        extends FileStats {
    /**
     * This is the role id the level is recorded under; the constructor sets it to the partner's
     * id.
     */
    public byte agentId;

    public GetBatteryRelay(BaseFotaManager fotaManager) {
        super(fotaManager);
        tag = "00_GetBatteryRelay";
        agentId = Role.PARTNER.getId();

        relayType = FotaStage.GetBatery;
        group = 3329;
        cmd = 93;
        packetId = 3286;
        respCmd = 93;
        expectsResponse = true;
    }

    @Override
    public final void execute() {
        byte[] payload = new byte[]{0};
        BatteryPacket packet = new BatteryPacket(payload);
        sendPacket(packet);
    }

    @Override
    public final MmiStatus onResponse(int id, byte[] value, byte status, int type) {
        log.d(tag, "resp status: " + status);
        byte agentOrClient = agentId;
        // value must hold at least 9 bytes, because the level is read from index 8.
        byte batteryLevel = value[8];
        log.d(tag, String.format(Locale.US, "target battery threshold: %d", device.getConfig().batteryThreshold));
        log.d(tag, String.format(Locale.US, "agentOrClient: %d, battery level: %d", agentOrClient, batteryLevel));
        // Masking reads the byte as unsigned, so a raw -56 becomes 200 before the comparison.
        int lvl = (int) (0xff & batteryLevel);
        stats.update(agentOrClient, lvl);
        if (lvl < device.getConfig().batteryThreshold) {
            log.d(tag, "battery level is lower than threshold");
            // complete then sees the ordinal of BATTERY_LOW instead of the reply's own status.
            status = (byte) FotaError.BATTERY_LOW.ordinal();
            device.setBatteryOk(false);
            disconnected = true;
            error =  FotaError.BATTERY_LOW;
        } else {
            device.setBatteryOk(true);
        }
        return complete(status);
    }

    public final void sendPacket(BasePacket commandPacket) {
        BasePacket packet = wrap(commandPacket);
        queue.offer(packet);
        pending.put(tag, packet);
    }
}
