package calvivan;

import command.CommandPacket;

/**
 * Command 3585 with type byte 0x5a and no payload.
 */
public class Race3585Packet extends CommandPacket {

    public Race3585Packet() {
        super((byte) 0x5a, 3585, null);
    }

}
