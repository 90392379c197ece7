/*
 * Builds a BasePacket with leading byte 0x5A and command 7187, carrying the caller's payload.
 */
package app.cmd.frame;

import app.packet.BasePacket;

public class PayloadCmd7187 extends BasePacket {
    public PayloadCmd7187(byte[] payload) {
        super((byte) 0x5A, 7187, payload);
    }
}
