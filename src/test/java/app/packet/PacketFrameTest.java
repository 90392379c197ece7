package app.packet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import protocol.packet.PacketHeader;
import protocol.packet.PacketParser;

/** The command frame on the wire: 05 | type | length LE | id LE | payload. */
@RunWith(RobolectricTestRunner.class)
public class PacketFrameTest {

    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }

    @After
    public void clearChannelFlag() {
        BasePacket.setEncrypted(false);
    }

    @Test
    public void frameCarriesTypeThenLittleEndianLengthAndId() {
        // The NV-key read of the connect flow: key 0x1002, at most 1000 bytes.
        BasePacket read = new BasePacket((byte) 0x5A, 0x0A00, bytes(0x02, 0x10, 0xE8, 0x03));
        byte[] frame = read.getRaw();

        assertArrayEquals(bytes(0x05, 0x5A, 0x06, 0x00, 0x00, 0x0A, 0x02, 0x10, 0xE8, 0x03), frame);
        assertEquals(0x5A, PacketParser.getRaceType(frame));
        assertEquals(0x0A00, PacketParser.getRaceId(frame));

        BasePacket.setCheckChannelEnabled(true);
        assertEquals(0x15, read.getRaw()[0]);
    }

    @Test
    public void relayWrapsTheWholeInnerFrameAndUnwrapsAfterEightBytes() {
        PacketHeader partner = new PacketHeader();
        partner.major = 0x05;
        partner.minor = 0x01;
        BasePacket inner = new BasePacket((byte) 0x5A, 0x0CC4);

        byte[] outer = new HeaderedPacket(partner, inner).getRaw();

        assertArrayEquals(bytes(0x05, 0x5A, 0x0A, 0x00, 0x01, 0x0D, 0x05, 0x01,
                0x15, 0x5A, 0x02, 0x00, 0xC4, 0x0C), outer);
        byte[] unwrapped = PacketParser.getPayload(outer);
        assertEquals(0x5A, PacketParser.getRaceType(unwrapped));
        assertEquals(0x0CC4, PacketParser.getRaceId(unwrapped));
    }

    @Test
    public void statusSitsAfterTheIdExceptForShareModeIds() {
        byte[] role = bytes(0x05, 0x5B, 0x04, 0x00, 0xC4, 0x0C, 0x00, 0x40);
        assertEquals(0x00, PacketParser.getCode(role));
        assertEquals(0x00, PacketParser.getFlagByte(0x0CC4, role));

        byte[] shareMode = bytes(0x05, 0x5B, 0x05, 0x00, 0x01, 0x09, 0x0C, 0x00, 0x07);
        assertEquals(0x07, PacketParser.getFlagByte(0x0901, shareMode));

        byte[] relayed = bytes(0x05, 0x5D, 0x0C, 0x00, 0x01, 0x0D, 0x05, 0x01,
                0x05, 0x5B, 0x04, 0x00, 0xC4, 0x0C, 0x03, 0x41);
        assertEquals(0x03, PacketParser.getCode(PacketParser.getPayload(relayed)));
    }
}
