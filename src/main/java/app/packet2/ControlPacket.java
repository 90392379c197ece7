/*
 * Builds a 0x5A packet with command 0x431. Its 10-byte payload packs a sub-opcode, an opcode and
 * two 4-byte ids, and the source id is also set as the header.
 */
package app.packet2;

import app.packet.BasePacket;

public class ControlPacket extends BasePacket {
  public byte[] sourceId;
  public byte[] targetId;
  public byte opcode;
  public byte subOpcode;

  public ControlPacket(byte opcode, byte subOpcode, byte[] sourceBleId, byte[] targetBleId) {
    // The payload starts as null and is replaced by the setPayload call below.
    super((byte) 0x5A, 0x431, null);
    this.sourceId = sourceBleId;
    this.targetId = targetBleId;
    this.opcode = opcode;
    this.subOpcode = subOpcode;
    // Byte 0 is subOpcode, byte 1 opcode, bytes 2–5 the source id and bytes 6–9 the target id;
    // each id needs at least 4 bytes or arraycopy throws.
    byte[] payload = new byte[10];
    payload[0] = subOpcode;
    payload[1] = opcode;
    System.arraycopy(sourceBleId, 0, payload, 2, 0x04);
    System.arraycopy(this.targetId, 0, payload, 6, 0x04);
    super.setPayload(payload);
    super.setHeader(sourceBleId);
  }
  
}
