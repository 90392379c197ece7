package protocol.packet;

import protocol.command.CommandPacket;

public class RequestPacket extends CommandPacket {
    /**
     * Shares 90 with ResponsePacket; the second value is 3328 versus 3329.
     */
    public RequestPacket() {
        super((byte) 90, 3328);
    }
}
