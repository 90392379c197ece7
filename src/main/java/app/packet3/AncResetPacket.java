/*
 * Sends a request with no payload, header byte 0x5a and command 0x1c0a.
 */
package app.packet3;

import app.packet.BasePacket;

public class AncResetPacket extends BasePacket {
    public AncResetPacket() {
        super((byte) (0xff & 0x5a), 0x1c0a, null);
    }
}
