package app.anc;

import app.packet.BasePacket;
import app.packet.MmiStatus;
import lorvevel.anc.AncManager;
import util.ByteUtils;

/**
 * Turns ANC off (0xe06, sub-command 0x0B) before the user-trigger coefficients are written.
 */
public class ClearStage extends AncStageCommand {
  public ClearStage(AncManager owner) {
    super(owner);
    this.commandId = 0x0E06;
  }

  @Override
  public final void queuePacket() {
    BasePacket packet = new BasePacket((byte) 0x5A, this.commandId, new byte[] {0x00, 0x0B, 0x01});
    this.commandQueue.offer(packet);
    this.packets.put(this.tag, packet);
  }

  @Override
  public final void onResponse(int id, byte[] data, byte status, int type) {
    logger.d(tag, "resp packet: " + ByteUtils.bytesToString(data));
    BasePacket packet = this.packets.get(tag);
    if (id != commandId || data.length < 8 || data[7] != 0x0B) {
      success = false;
      this.result = -1;
      packet.setStatus(MmiStatus.NotSend);
      return;
    }
    packet.setStatus(status == 0 ? MmiStatus.Success : MmiStatus.NotSend);
  }
}
