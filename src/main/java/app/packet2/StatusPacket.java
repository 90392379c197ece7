/*
 * Builds a 0x5A packet with command 0x433. Its 10-byte payload packs a flag, a type code and two
 * 4-byte ids, and the source id is also set as the header.
 */
package app.packet2;

import app.packet.BasePacket;

public class StatusPacket extends BasePacket {
  public byte typeCode;
  public byte[] sourceId;
  public byte[] targetId;
  public byte flag;

  public StatusPacket(byte typeCode, byte flag, byte[] sourceBleId, byte[] targetBleId) {
    super((byte) 0x5A, 0x433);
    this.typeCode = typeCode;
    this.sourceId = sourceBleId;
    this.targetId = targetBleId;
    this.flag = flag;
    // Byte 0 is flag, byte 1 typeCode, bytes 2–5 the source id and bytes 6–9 the target id; both
    // ids need at least 4 bytes or arraycopy throws.
    byte[] payload = new byte[10];
    payload[0] = flag;
    payload[1] = typeCode;
    System.arraycopy(sourceBleId, 0, payload, 2, 0x04);
    System.arraycopy(this.targetId, 0, payload, 6, 0x04);
    super.setPayload(payload);
    super.setHeader(sourceBleId);
  }
}
