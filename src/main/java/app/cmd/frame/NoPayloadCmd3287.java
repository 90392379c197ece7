/*
 * Builds a BasePacket with leading byte 0x5A, command 3287, and no payload.
 */
package app.cmd.frame;

import app.packet.BasePacket;

public class NoPayloadCmd3287 extends BasePacket {
    public NoPayloadCmd3287() {
        super((byte) 0x5A, 3287, null);
    }
}
