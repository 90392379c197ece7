/*
 * Parses a reply into 3-byte status entries, each a status byte followed by a 2-byte value.
 */
package app.fota.relay;

public class PacketStatusEntry {
    public byte status;
    public byte[] value = new byte[2];

    public static PacketStatusEntry[] parseStatusEntries(byte[] value) {
        // entry count is at byte 7, the 3-byte entries follow from byte 8
        int count = value.length > 7 ? Math.min(0xff & value[7], (value.length - 8) / 3) : 0;
        PacketStatusEntry[] entries = new PacketStatusEntry[count];

        int offset = 8;
        for (int p = 0; p < count; p++) {
            PacketStatusEntry status = new PacketStatusEntry();
            entries[p] = status;
            status.status = value[offset++];
            System.arraycopy(value, offset, status.value, 0, 2);
            offset += 2;
        }

        return entries;
    }
}
