/*
 * Sends ANC user-trigger filter settings directly with command 0x0E14 and records the filter the
 * device reports back. queuePacket builds one of two payloads. The 202-byte form carries a
 * parameter and 188 coefficient bytes from coefSource; the other is a 10-byte header alone. It
 * queues the packet and stores it under the tag. onResponse needs a zero ack status and the mode
 * echoed at byte 7, and then stores byte 8 in the shared static AncUserTriggerLib.currentFilter.
 */
package app.anc;

import lorvevel.data.AncEventData;
import anclib.AncUserTriggerLib;
import app.packet.BasePacket;
import app.packet.MmiStatus;
import lorvevel.anc.AncManager;
import app.role.Role;
import util.ByteUtils;

public class AncUpdateUserTriggerCoef extends AncStageCommand {
  /**
   * Written to payload byte 1 and expected back at byte 7 of the reply.
   */
  public byte mode = 0x02;

  /**
   * Needed only when withCoef is true; the three-argument constructor leaves it null.
   */
  public AncEventData coefSource;
  public byte[] coefPayload;

  public boolean withCoef = false;
  public Role source;

  public AncUpdateUserTriggerCoef(AncManager owner, int stageIndex, boolean withCoef) {
    super(owner);
    this.tag = "AncStageUpdateAncUserTriggerCoef";
    this.commandId = 0x0E14;
    this.packetType = 0x5B;
    this.stageIndex = stageIndex;
    this.source = Role.AGENT;
    this.withCoef = withCoef;
  }

  public AncUpdateUserTriggerCoef(
      AncManager owner, int stageIndex, boolean withCoef, AncEventData coefSource) {
    super(owner);
    this.tag = "AncStageUpdateAncUserTriggerCoef";
    this.commandId = 0x0E14;
    this.packetType = 0x5B;
    this.stageIndex = stageIndex;
    this.source = Role.AGENT;
    this.withCoef = withCoef;
    this.coefSource = coefSource;
  }

  @Override
  public final void queuePacket() {
    if (withCoef) {
      // 10-byte header, then a 4-byte parameter and 188 bytes of coefficients
      coefPayload = new byte[202];
      coefPayload[0] = (byte) 0x00;
      coefPayload[1] = (byte) mode;
      // Byte 2 is 0x11 when coefficients follow and 0x13 in the header-only form. Bytes 3 and 8
      // also differ between the two forms: 0x02 and 0xC0 here, 0x00 and 0x00 there.
      coefPayload[2] = (byte) 0x11;
      coefPayload[3] = (byte) 0x02;
      coefPayload[4] = (byte) 0x00;
      coefPayload[5] = (byte) 0x00;
      coefPayload[6] = (byte) 0x00;
      coefPayload[7] = (byte) 0x12;
      coefPayload[8] = (byte) 0xC0;
      coefPayload[9] = (byte) 0x00;
      // On the agent, the main parameter and coefficients are sent, otherwise the other ones; the
      // relay variant makes the opposite choice.
      if (isAgent) {
        // The four bytes from intToBytes fill offsets 10–13.
        System.arraycopy(ByteUtils.intToBytes(coefSource.getMainParam()), 0x00, coefPayload, 10, 4);
        // The coefficient array must hold at least 188 bytes, or arraycopy throws
        // IndexOutOfBoundsException.
        System.arraycopy(coefSource.getMainCoef(), 0x00, coefPayload, 14, 188);
      } else {
        System.arraycopy(ByteUtils.intToBytes(coefSource.getOtherParam()), 0, coefPayload, 10, 4);
        System.arraycopy(coefSource.getOtherCoef(), 0x00, coefPayload, 14, 188);
      }
    } else {
      coefPayload = new byte[10];
      coefPayload[0] = (byte) 0x00;
      coefPayload[1] = (byte) mode;
      coefPayload[2] = (byte) 0x13;
      coefPayload[3] = (byte) 0x00;
      coefPayload[4] = (byte) 0x00;
      coefPayload[5] = (byte) 0x00;
      coefPayload[6] = (byte) 0x00;
      coefPayload[7] = (byte) 0x12;
      coefPayload[8] = (byte) 0x00;
      coefPayload[9] = (byte) 0x00;
    }
    BasePacket packet = new BasePacket((byte) 0x5A, this.commandId, coefPayload);
    this.commandQueue.offer(packet);
    this.packets.put(this.tag, packet);
  }

  @Override
  public final void onResponse(int id, byte[] data, byte ackStatus, int type) {
    logger.d(tag, "resp status: " + ackStatus);

    BasePacket packet = this.packets.get(tag);
    // A nonzero ack marks the packet NotSend and leaves result unchanged.
    if (ackStatus != 0x0000) {
      packet.setStatus(MmiStatus.NotSend);
      return;
    }
    byte respMode = data[7];
    logger.d(tag, "mode = " + respMode);

    if (respMode != this.mode) {
      logger.d(tag, "expected mode = " + this.mode);
      // A mismatched mode returns without changing the packet status or result.
      return;
    }

    // This field is static, so the latest accepted reply from either this class or the relay
    // variant overwrites it.
    AncUserTriggerLib.currentFilter = data[8];

    this.result = 0;
    packet.setStatus(MmiStatus.Success);
  }
}
