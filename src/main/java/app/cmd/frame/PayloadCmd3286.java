/*
 * Builds a BasePacket with leading byte 0x5A and command 3286, carrying the caller's payload.
 */
package app.cmd.frame;

import app.packet.BasePacket;

public class PayloadCmd3286 extends BasePacket {
    public PayloadCmd3286(byte[] payload) {
        super((byte) 0x5A, 3286, payload);
    }
}
