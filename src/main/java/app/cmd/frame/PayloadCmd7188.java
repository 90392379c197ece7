/*
 * Builds a BasePacket with leading byte 0x5A and command 7188, carrying the caller's payload.
 */
package app.cmd.frame;

import app.packet.BasePacket;

public class PayloadCmd7188 extends BasePacket {
    public PayloadCmd7188(byte[] payload) {
        super((byte) 0x5A, 7188, payload);
    }
}
