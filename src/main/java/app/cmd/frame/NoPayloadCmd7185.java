/*
 * Builds a BasePacket with leading byte 0x5A, command 7185, and no payload.
 */
package app.cmd.frame;

import app.packet.BasePacket;

public class NoPayloadCmd7185 extends BasePacket {
    public NoPayloadCmd7185() {
        super((byte) 0x5A, 7185, null);
    }
}
