package app.fota.relay;

import command.CommandPacket;

/**
 * Command packet for the battery request; its id 3286 matches the packetId GetBatteryRelay sets.
 */
public class BatteryPacket extends CommandPacket {
    public BatteryPacket(byte[] payload) {
        super((byte) 90, 3286, payload);
    }
}
