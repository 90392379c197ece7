/*
 * Builds a BasePacket with leading byte 0x5A and command 7175, carrying the caller's payload.
 */
package app.cmd.frame;

import app.packet.BasePacket;

public class PayloadCmd7175 extends BasePacket {
    public PayloadCmd7175(byte[] payload) {
        super((byte) 0x5A, 7175, payload);
    }
}
