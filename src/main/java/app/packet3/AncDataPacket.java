/*
 * Sends a caller-supplied payload with header byte 0x5a and command 0x1c00.
 */
package app.packet3;

import app.packet.BasePacket;

public class AncDataPacket extends BasePacket {
    public AncDataPacket(byte[] data) {
        super((byte) (0xff & 0x5a), 0x1c00, data);
    }
}
