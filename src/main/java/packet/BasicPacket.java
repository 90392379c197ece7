/*
 * Builds a fixed 10-byte payload from a channel, an opcode and two 4-byte arrays and hands it to
 * BasePacket, taking the packet address from the first array.
 */
package packet;

import app.packet.BasePacket;

public class BasicPacket extends BasePacket {

    public byte[] payloadA;

    public byte channel;


    public byte[] payloadB;

    public byte opcode;

    public BasicPacket(byte opcode, byte channel, byte[] payloadA, byte[] payloadB) {
        super((byte)90, 1075);
        this.channel = channel;
        this.payloadA = payloadA;
        this.payloadB = payloadB;
        this.opcode = opcode;
        byte[] payload = new byte[10];
        payload[0] = channel;
        payload[1] = opcode;
        // Only the first 4 bytes of each array are copied; an array shorter than 4 throws
        // IndexOutOfBoundsException.
        System.arraycopy(payloadA, 0, payload, 2, 4);
        System.arraycopy(this.payloadB, 0, payload, 6, 4);
        super.setPayload(payload);
        setAddress(payloadA);
    }
    public final byte getOpcode() { return this.opcode;
    }
}
