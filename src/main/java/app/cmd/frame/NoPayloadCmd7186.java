/*
 * Builds a BasePacket with leading byte 0x5A, command 7186, and no payload.
 */
package app.cmd.frame;

import app.packet.BasePacket;

public class NoPayloadCmd7186 extends BasePacket {
    public NoPayloadCmd7186() {
        super((byte) 0x5A, 7186, null);
    }
}
