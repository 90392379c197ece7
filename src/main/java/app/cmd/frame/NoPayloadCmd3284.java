/*
 * Builds a BasePacket with leading byte 0x5A, command 3284, and no payload.
 */
package app.cmd.frame;

import app.packet.BasePacket;

public class NoPayloadCmd3284 extends BasePacket {
    public NoPayloadCmd3284() {
        super((byte) 0x5A, 3284, null);
    }
}
