/*
 * Builds command 1074 under leading byte 0x5A from six values. It packs them into an 18-byte
 * payload and also hands second and fourth to the header and trailer setters.
 */
package app.cmd.frame;

import app.packet.BasePacket;

public class ProfileWriteCommand extends BasePacket {

    public byte header2, flag;
    public byte[] first, second, third, fourth;

    public ProfileWriteCommand(byte header2, byte[] first, byte[] second, byte flag, byte[] third, byte[] fourth) {
        super((byte) 0x5A, 1074);
        this.header2 = header2;
        this.first = first;
        this.second = second;
        this.flag = flag;
        this.third = third;
        this.fourth = fourth;

        // The layout is byte 0 header2, bytes 1-4 first, 5-8 second, 9 flag, 10-13 third and 14-17
        // fourth. Each array needs at least four bytes, and only its first four are copied.
        byte[] content = new byte[18];
        content[0] = header2;
        System.arraycopy(this.first, 0, content, 1, 4);
        System.arraycopy(this.second, 0, content, 5, 4);
        content[9] = this.flag;
        System.arraycopy(this.third, 0, content, 10, 4);
        System.arraycopy(this.fourth, 0, content, 14, 4);
        super.setPayload(content);

        super.setHeader(second);
        super.setTrailer(fourth);
    }
}
