/*
 * Sends the adaptive EQ index query for module 0x0015 through a relay and reports the answer for
 * the PARTNER role. queuePacket builds the inner 0x5A packet with relayCommandId and wraps it with
 * wrapRelay. It then queues the wrapped packet and stores it under the tag. onResponse applies the
 * same checks as the direct query to the reply.
 */
package app.anc;

import app.packet.BasePacket;
import app.packet.MmiStatus;
import lorvevel.anc.AncManager;
import app.role.Role;
import util.ByteUtils;

public class AdvancedGetAdaptiveEqIndexRelay extends AncStageCommand {
  public short moduleId = 0x0015;
  public Role source = Role.PARTNER;

  public AdvancedGetAdaptiveEqIndexRelay(AncManager owner) {
    super(owner);
    this.tag = "AdvancedStageGetAdaptiveEqIndexRelay";
    // The outer command 0x0D01 with type 0x5D carries the inner command 0x0901 with type 0x5B.
    this.commandId = 0x0D01;
    this.packetType = 0x5D;
    this.relayCommandId = 0x0901;
    this.innerPacketType = 0x5B;
    this.isRelay = true;
  }

  @Override
  public final void queuePacket() {
    byte[] header = ByteUtils.shortToBytes(moduleId);
    BasePacket packet = new BasePacket((byte) 0x5A, this.relayCommandId, header);
    packet = this.wrapRelay(packet);
    this.commandQueue.offer(packet);
    this.packets.put(this.tag, packet);
  }

  @Override
  public final void onResponse(int id, byte[] data, byte status, int type) {
    logger.d(tag, "resp packet: " + (ByteUtils.bytesToString(data)));
    BasePacket packet = this.packets.get(tag);
    // The id is compared with 0x0901, the inner relayCommandId, not with commandId 0x0D01, so the
    // id that reaches this method must be the inner one for the reply to pass.
    if ((id != 0x0901) || data.length < 10 || data[8] != 0x0000) {
      success = false;
      this.result = -1;
      packet.setStatus(MmiStatus.NotSend);
      return;
    }

    short receivedModuleId = ByteUtils.bytesToShort(data[7], data[6]);
    logger.d(tag, "module id = " + receivedModuleId);
    if (receivedModuleId != moduleId) {
      success = false;
      this.result = -1;
      packet.setStatus(MmiStatus.NotSend);
      return;
    }
    byte adaptiveIndex = data[9];
    packet.setStatus(MmiStatus.Success);
    success = true;
    this.result = 0;
    listenerManager.notifyAdaptiveEqIndex(source, adaptiveIndex);
  }
}
