package app.anc;

import app.packet.BasePacket;
import app.packet.MmiStatus;
import lorvevel.anc.AncManager;
import util.ByteUtils;

/**
 * Reads the ear canal compensation status with the user-trigger status request of
 * AncUserTriggerStateMachine (0xe16, type 2). The reply echoes the request's six bytes and then
 * holds the compensation status, the compensation filter and the default filter (the byte that
 * state machine reads as the default ANC index).
 */
public class ReadStatusStage extends AncStageCommand {
  public ReadStatusStage(AncManager owner) {
    super(owner);
    this.commandId = 0x0E16;
  }

  @Override
  public final void queuePacket() {
    BasePacket packet = new BasePacket((byte) 0x5A, this.commandId, new byte[] {0x02, 0x03, 0x00, 0x02, 0x00, 0x01});
    this.commandQueue.offer(packet);
    this.packets.put(this.tag, packet);
  }

  @Override
  public final void onResponse(int id, byte[] data, byte status, int type) {
    logger.d(tag, "resp packet: " + ByteUtils.bytesToString(data));
    BasePacket packet = this.packets.get(tag);
    if (id != commandId || data.length < 18 || data[6] != 0 || data[10] != 0x02) {
      success = false;
      this.result = -1;
      packet.setStatus(MmiStatus.NotSend);
      return;
    }
    packet.setStatus(MmiStatus.Success);
    success = true;
    this.result = 0;
    listenerManager.notifyTripleStatus(data[15], data[16], data[17]);
  }
}
