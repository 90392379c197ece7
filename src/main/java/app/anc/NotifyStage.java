package app.anc;

import app.packet.BasePacket;
import app.packet.MmiStatus;
import lorvevel.anc.AncManager;
import util.ByteUtils;

/**
 * Reads the current ANC filter and gain (0x0901, module 5), which the ear canal compensation query
 * compares with the compensation filter.
 */
public class NotifyStage extends AncStageCommand {
  public short moduleId = 0x0005;

  public NotifyStage(AncManager owner) {
    super(owner);
    this.commandId = 0x0901;
  }

  @Override
  public final void queuePacket() {
    BasePacket packet = new BasePacket((byte) 0x5A, this.commandId, ByteUtils.shortToBytes(moduleId));
    this.commandQueue.offer(packet);
    this.packets.put(this.tag, packet);
  }

  @Override
  public final void onResponse(int id, byte[] data, byte status, int type) {
    logger.d(tag, "resp packet: " + ByteUtils.bytesToString(data));
    BasePacket packet = this.packets.get(tag);
    if (id != commandId || data.length < 12 || data[8] != 0 || ByteUtils.bytesToShort(data[7], data[6]) != moduleId) {
      success = false;
      this.result = -1;
      packet.setStatus(MmiStatus.NotSend);
      return;
    }
    packet.setStatus(MmiStatus.Success);
    success = true;
    this.result = 0;
    // Filter at 9, gain in hundredths at 10 and 11.
    listenerManager.notifyAdaptiveEqValue(data[9], ByteUtils.toShort(data[11], data[10]));
  }
}
