package calvivan;

import command.CommandPacket;

/**
 * Command 3586 with type byte 0x5a and no payload.
 */
public class Race3586Packet extends CommandPacket {

    public Race3586Packet() {
        super((byte) 0x5a, 3586, null);
    }
}
