/*
 * Builds a 0x5a packet with command 3585 and no payload.
 */
package calvivan;

import app.packet.BasePacket;

public class Race3585Packet extends BasePacket {

    public Race3585Packet() {
        super((byte) 0x5a, 3585, null);
    }

}
