/*
 * Request packet with fixed values 90 and 3286, matching GetBatteryRelay's packetId.
 */
package app.fota.relay;

import app.packet.BasePacket;

public class BatteryPacket extends BasePacket {
    public BatteryPacket(byte[] payload) {
        super((byte) 90, 3286, payload);
    }
}
