/*
 * Builds a BasePacket with leading byte 0x5A, command 7184, and no payload.
 */
package app.cmd.frame;

import app.packet.BasePacket;

public class NoPayloadCmd7184 extends BasePacket {
    public NoPayloadCmd7184() {
        super((byte) 0x5A, 7184, null);
    }
}
