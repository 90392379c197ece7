/*
 * A BasePacket built with the fixed values 90 and 3328; nothing else is set here.
 */
package protocol.packet;

import app.packet.BasePacket;

public class RequestPacket extends BasePacket {
    public RequestPacket() {
        super((byte) 90, 3328);
    }
}
