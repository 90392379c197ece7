/*
 * Asks for the battery level with a one-byte payload of priority 0, reports the level to the
 * listener, and compares it with the threshold from the manager settings. A level below the
 * threshold flags a low-battery error and records it on the manager. It also replaces the status
 * before the status is turned into the result.
 */
package app.fota.command;

import java.util.Locale;

import model.FotaError;
import model.FotaStage;
import fota.BaseFotaManager;
import app.packet.BasePacket;
import app.packet.MmiStatus;
import app.fota.relay.BatteryPacket;
import app.role.Role;
import stage.FileStats;

/**
 * @category Get battery level
 */
public class GetBatteryCommand extends FileStats {

    /**
     * Role id reported together with the level; set to the agent role.
     */
    public byte agentOrClientRole;

    public GetBatteryCommand(BaseFotaManager phoenixMmiManager) {
        super(phoenixMmiManager);
        this.stageName = "00_GetBattery";
        this.agentOrClientRole = Role.AGENT.getId();
        this.operation = FotaStage.GetBatery;
        this.commandId = 0xCD6;
        this.respType = 0x5D;
    }

    @Override
    public final void genPackets() {
        byte priority = 0;
        BasePacket packet = new BatteryPacket(new byte[]{priority});
        addPacket(packet);
    }

    @Override
    public final MmiStatus parseResponse(int id, byte[] frame, byte status, int type) {
        logger.d(stageName, "resp status: " + status);

        // Byte 8 holds the level; it is read as a signed byte and masked with 0xFF below, so a raw
        // -56 means 200.
        byte batteryLevel = frame[8];

        logger.d(stageName, String.format(Locale.US, "target battery threshold: %d", manager.getFotaSettings().batteryThreshold));
        logger.d(stageName, String.format(Locale.US, "agentOrClient: %d, battery level: %d", agentOrClientRole, batteryLevel));

        listener.onBatteryLevel(agentOrClientRole, batteryLevel & 0xFF);

        // A level equal to the threshold passes: level 20 with threshold 20 records the battery as
        // fine.
        if ((batteryLevel & 0xFF) < manager.getFotaSettings().batteryThreshold) { // batteryLevel is unsigned
            logger.d(stageName, "battery level is lower than threshold");
            status = (byte) FotaError.BATTERY_LOW.ordinal();
            manager.setBatteryOk(false);
            errorOccurred = true;
            fotaError = FotaError.BATTERY_LOW;
        } else {
            manager.setBatteryOk(true);
        }

        return toMmiStatus(status);
    }

    public final void addPacket(BasePacket commandPacket) {
        packetQueue.offer(commandPacket);
        this.packetMap.put(stageName, commandPacket);
    }

}
