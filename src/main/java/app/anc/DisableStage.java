package app.anc;

import app.packet.BasePacket;
import app.packet.MmiStatus;
import app.role.Role;
import lorvevel.anc.AncManager;
import util.ByteUtils;

/**
 * Same setting as EnableStage, for the partner: 0x0900 (module 0x0019, then 1 or 0) inside relay
 * command 0x0D01.
 */
public class DisableStage extends AncStageCommand {
  public short moduleId = 0x0019;
  public byte value;

  public DisableStage(AncManager owner, boolean enable) {
    super(owner);
    this.commandId = 0x0D01;
    this.packetType = 0x5D;
    this.relayCommandId = 0x0900;
    this.innerPacketType = 0x5B;
    this.isRelay = true;
    this.value = (byte) (enable ? 1 : 0);
  }

  @Override
  public final void queuePacket() {
    byte[] module = ByteUtils.shortToBytes(moduleId);
    BasePacket packet = wrapRelay(new BasePacket((byte) 0x5A, this.relayCommandId, new byte[] {module[0], module[1], value}));
    this.commandQueue.offer(packet);
    this.packets.put(this.tag, packet);
  }

  @Override
  public final void onResponse(int id, byte[] data, byte status, int type) {
    logger.d(tag, "resp packet: " + ByteUtils.bytesToString(data));
    BasePacket packet = this.packets.get(tag);
    if (id != relayCommandId || data.length < 9 || data[8] != 0 || ByteUtils.bytesToShort(data[7], data[6]) != moduleId) {
      success = false;
      this.result = -1;
      packet.setStatus(MmiStatus.NotSend);
      return;
    }
    packet.setStatus(MmiStatus.Success);
    success = true;
    this.result = 0;
    listenerManager.notifyAdaptiveEqOutOfEarDetectionStatus(Role.PARTNER, value);
  }
}
