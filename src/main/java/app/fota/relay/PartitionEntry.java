/*
 * Parses a reply into 11-byte partition records: id, kind, attribute, a 4-byte start address and a
 * 4-byte size.
 */
package app.fota.relay;

public class PartitionEntry {
    public byte partitionId;
    public byte partitionKind;
    public byte attribute;
    public byte[] startAddress = new byte[4];
    public byte[] size = new byte[4];

    public static PartitionEntry[] parsePartitionEntries(byte[] data) {
        // entry count is at byte 7, the 11-byte entries follow from byte 8
        int count = data.length > 7 ? Math.min(0xff & data[7], (data.length - 8) / 11) : 0;
        PartitionEntry[] entries = new PartitionEntry[count];

        int offset = 8;
        for (int p = 0; p < count; p++) {
            PartitionEntry entry = new PartitionEntry();
            entries[p] = entry;
            entry.partitionId = data[offset++];
            entry.partitionKind = data[offset++];
            entry.attribute = data[offset++];
            // The start address and size keep their raw byte order; QueryPartitionInfoRelay
            // converts them with ByteUtils.bytesToInt.
            System.arraycopy(data, offset, entry.startAddress, 0, 4);
            offset += 4;
            System.arraycopy(data, offset, entries[p].size, 0, 4);
            offset += 4;
        }

        return entries;
    }

}
