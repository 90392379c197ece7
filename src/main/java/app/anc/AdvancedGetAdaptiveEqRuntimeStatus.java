/*
 * Asks for the adaptive EQ detection runtime status of module 0x0018 and reports it to listeners.
 * queuePacket queues a 0x5A packet whose payload is the module id and keeps it under the tag.
 * onResponse rejects a reply with another command id, fewer than 10 bytes, a nonzero byte 8 or a
 * module id other than 0x0018. Otherwise it marks the packet Success and publishes byte 9.
 */
package app.anc;

import app.packet.BasePacket;
import app.packet.MmiStatus;
import lorvevel.anc.AncManager;
import util.ByteUtils;

public class AdvancedGetAdaptiveEqRuntimeStatus extends AncStageCommand {
  public short moduleId = 0x0018;

  public AdvancedGetAdaptiveEqRuntimeStatus(AncManager owner) {
    super(owner);
    this.tag = "AdvancedStageGetAdaptiveEqDetectionRuntimeStatus";
    this.commandId = 2305;
    this.packetType = 0x5B;
  }

  @Override
  public final void queuePacket() {
    byte[] header = ByteUtils.shortToBytes(moduleId);
    BasePacket packet = new BasePacket((byte) 0x5A, this.commandId, header);
    this.commandQueue.offer(packet);
    this.packets.put(this.tag, packet);
  }

  @Override
  public final void onResponse(int id, byte[] data, byte status, int type) {
    logger.d(tag, "resp packet: " + (ByteUtils.bytesToString(data)));
    BasePacket packet = this.packets.get(tag);
    if ((id != commandId) || data.length < 10 || data[8] != 0x0000) {
      success = false;
      this.result = -1;
      packet.setStatus(MmiStatus.NotSend);
      return;
    }

    // Bytes 7 and 6, passed in that order, must rebuild 0x0018 (24).
    short receivedModuleId = ByteUtils.bytesToShort(data[7], data[6]);
    logger.d(tag, "module id = " + receivedModuleId);
    if (receivedModuleId != moduleId) {
      success = false;
      this.result = -1;
      packet.setStatus(MmiStatus.NotSend);
      return;
    }
    byte adaptiveRuntimeStatus = data[9];
    packet.setStatus(MmiStatus.Success);
    success = true;
    this.result = 0;
    // The first argument is always 0, because any other byte 8 was rejected above.
    listenerManager.notifyAdaptiveEqDetectionRuntimeStatus(data[8], adaptiveRuntimeStatus);
  }
}
