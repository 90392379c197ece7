/*
 * Builds a 0x5a packet with command 2561 whose payload is the address as two bytes followed by a
 * copy of the data.
 */
package calvivan;

import app.packet.BasePacket;

public class Race2561DataPacket extends BasePacket {
    public Race2561DataPacket(int address, byte[] data) {
        super((byte) 0x5a, 2561, null);
        byte[] payload = new byte[2 + data.length];
        // Low byte first, so address 0x1234 gives 0x34 then 0x12; bits above 16 are dropped.
        payload[0] = (byte) (address & 0xFF);
        payload[1] = (byte) ((address >> 8) & 0xFF);
        System.arraycopy(data, 0, payload, 2, data.length);
        super.setPayload(payload);
    }
}
