/*
 * Sends a caller-supplied payload with header byte 0x5a and command 0x1c06.
 */
package app.packet3;

import app.packet.BasePacket;

public class AncSettingPacket extends BasePacket {
    public AncSettingPacket(byte[] data) {
        super((byte) (0xff & 0x5a), 0x1c06, data);
    }
}
