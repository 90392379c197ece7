package app.anc;

import app.packet.BasePacket;
import app.packet.MmiStatus;
import lorvevel.anc.AncManager;
import util.ByteUtils;

/**
 * Sets the adaptive-EQ suspend-update status (0x0900, module 0x001A, then 1 to suspend or 0).
 */
public class ToggleStage extends AncStageCommand {
  public short moduleId = 0x001A;
  public byte value;

  public ToggleStage(AncManager owner, boolean suspend) {
    super(owner);
    this.commandId = 0x0900;
    this.value = (byte) (suspend ? 1 : 0);
  }

  @Override
  public final void queuePacket() {
    byte[] module = ByteUtils.shortToBytes(moduleId);
    BasePacket packet = new BasePacket((byte) 0x5A, this.commandId, new byte[] {module[0], module[1], value});
    this.commandQueue.offer(packet);
    this.packets.put(this.tag, packet);
  }

  @Override
  public final void onResponse(int id, byte[] data, byte status, int type) {
    logger.d(tag, "resp packet: " + ByteUtils.bytesToString(data));
    BasePacket packet = this.packets.get(tag);
    if (id != commandId || data.length < 9 || ByteUtils.bytesToShort(data[7], data[6]) != moduleId) {
      success = false;
      this.result = -1;
      packet.setStatus(MmiStatus.NotSend);
      return;
    }
    packet.setStatus(MmiStatus.Success);
    success = true;
    this.result = 0;
    // The device's status is reported whatever it is, with the value that was set.
    listenerManager.notifyAdaptiveEqSuspendUpdateStatus(data[8], value);
  }
}
