/*
 * Sends a request with no payload, header byte 0x5a and command 0x1c04.
 */
package app.packet3;

import app.packet.BasePacket;

public class AncQueryPacket extends BasePacket {
    public AncQueryPacket() {
        super((byte) (0xff & 0x5a), 0x1c04, null);
    }
}
