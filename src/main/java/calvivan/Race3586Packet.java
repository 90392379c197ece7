/*
 * Builds a 0x5a packet with command 3586 and no payload.
 */
package calvivan;

import app.packet.BasePacket;

public class Race3586Packet extends BasePacket {

    public Race3586Packet() {
        super((byte) 0x5a, 3586, null);
    }
}
