/*
 * Builds a BasePacket payload from an opcode, a flags byte and 4-byte destination and source
 * addresses, and also sets the destination as the packet address. It offers two layouts: a 10-byte
 * form, and an 11-byte form that starts with a constant 1 and moves flags to after the opcode.
 */
package packet;

import app.packet.BasePacket;

public class ExtendedPacket extends BasePacket {

    public byte flags;
    public byte opcode;

    public byte[] sourceAddress;

    public byte[] destAddress;

    public ExtendedPacket(byte opcode, byte flags, byte[] destAddress, byte[] sourceAddress) {
        super((byte) 90, 1073, null);
        this.sourceAddress = sourceAddress;
        this.destAddress = destAddress;
        this.flags = flags;
        this.opcode = opcode;
        // Layout: [0] flags, [1] opcode, [2..5] destAddress, [6..9] sourceAddress; both arrays
        // must hold at least 4 bytes.
        byte[] payload = new byte[10];
        payload[0] = flags;
        payload[1] = opcode;
        System.arraycopy(destAddress, 0, payload, 2, 4);
        System.arraycopy(this.sourceAddress, 0, payload, 6, 4);
        super.setPayload(payload);
        setAddress(destAddress);
    }

    public ExtendedPacket(byte opcode, byte flags, byte[] destAddress, byte[] sourceAddress, boolean ordered) {
        super((byte) 90, 1073, null);
        this.sourceAddress = sourceAddress;
        this.destAddress = destAddress;
        this.flags = flags;
        this.opcode = opcode;
        // Layout: [0] constant 1, [1] opcode, [2] flags, [3..6] destAddress, [7..10]
        // sourceAddress.
        byte[] payload = new byte[11];
        payload[0] = 1;
        payload[1] = opcode;
        payload[2] = flags;
        System.arraycopy(destAddress, 0, payload, 3, 4);
        System.arraycopy(this.sourceAddress, 0, payload, 7, 4);
        super.setPayload(payload);
        setAddress(destAddress);
    }
    public final byte getOpcode(){
        return this.opcode;
    }
}
