package app.anc;

import anclib.AncUserTriggerLib;
import app.packet.BasePacket;
import app.packet.MmiStatus;
import lorvevel.anc.AncManager;
import util.ByteUtils;

/**
 * Turns ANC on with a filter (0xe06, sub-command 0x0A), built as AncUserTriggerStateMachine builds
 * its ANC-on packet. Without a filter argument it takes the one the last user-trigger coefficient
 * update reported (AncUserTriggerLib.currentFilter).
 */
public class SetValueStage extends AncStageCommand {
  public int filter = -1;
  public byte[] payload;

  public SetValueStage(AncManager owner) {
    super(owner);
    this.commandId = 0x0E06;
  }

  public SetValueStage(AncManager owner, int filter) {
    this(owner);
    this.filter = filter;
  }

  @Override
  public final void queuePacket() {
    int ancFilterIndex = filter < 0 ? AncUserTriggerLib.currentFilter : filter;
    switch (ancFilterIndex) {
      case 1:
      case 2:
      case 3:
      case 4:
        payload = new byte[] {0x00, 0x0A, (byte) ancFilterIndex, 0x00, 0x01};
        break;
      case 9:
      case 10:
      case 11:
        payload = new byte[] {0x00, 0x0A, (byte) ancFilterIndex, 0x04, 0x01};
        break;
      default:
        payload = new byte[] {0x00, 0x0B, 0x01};
        break;
    }
    BasePacket packet = new BasePacket((byte) 0x5A, this.commandId, payload);
    this.commandQueue.offer(packet);
    this.packets.put(this.tag, packet);
  }

  @Override
  public final void onResponse(int id, byte[] data, byte status, int type) {
    logger.d(tag, "resp packet: " + ByteUtils.bytesToString(data));
    BasePacket packet = this.packets.get(tag);
    // Byte 7 echoes the sub-command.
    if (id != commandId || data.length < 8 || data[7] != payload[1]) {
      success = false;
      this.result = -1;
      packet.setStatus(MmiStatus.NotSend);
      return;
    }
    packet.setStatus(status == 0 ? MmiStatus.Success : MmiStatus.NotSend);
    listenerManager.notifyByte(status);
  }
}
