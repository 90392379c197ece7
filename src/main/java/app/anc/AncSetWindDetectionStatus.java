/*
 * Turns wind detection on or off with command 3607 and reports the resulting state. The
 * constructor fixes the requested value, and queuePacket sends it as a two-byte payload and stores
 * the packet under the tag. onResponse marks the packet and notifies listeners.
 */
package app.anc;

import app.packet.BasePacket;
import app.packet.MmiStatus;
import lorvevel.anc.AncManager;
import util.ByteUtils;

public class AncSetWindDetectionStatus extends AncStageCommand {
  /**
   * Sent as payload byte 0 and expected back at byte 7 of the reply.
   */
  public int cmdCode = 0x0;
  public int isEnable = 0;

  public AncSetWindDetectionStatus(AncManager owner, boolean flag) {
    super(owner);
    this.tag = "AncStageSetWindDetectionStatus";
    this.commandId = 3607;
    this.packetType = 0x5B;
    // true becomes 1 and false becomes 0; this is sent as payload byte 1.
    this.isEnable = flag ? 0x01 : 0x00;
  }

  @Override
  public final void queuePacket() {
    byte[] header =
        new byte[] {
          (byte) cmdCode, (byte) isEnable,
        };
    BasePacket packet = new BasePacket((byte) 0x5A, this.commandId, header);
    this.commandQueue.offer(packet);
    this.packets.put(this.tag, packet);
  }

  @Override
  public final void onResponse(int id, byte[] data, byte status, int type) {
    logger.d(tag, "resp packet: " + (ByteUtils.bytesToString(data)));
    BasePacket packet = this.packets.get(tag);
    // Besides the id and a length of at least 9, the reply must echo cmdCode (0) at byte 7.
    if ((id != commandId) || data.length < 9 || data[7] != cmdCode) {
      success = false;
      this.result = -1;
      packet.setStatus(MmiStatus.NotSend);
      return;
    }
    packet.setStatus(MmiStatus.Success);
    success = true;
    this.result = 0;
    // With status 0 the requested value is reported; otherwise byte 8 of the reply is reported.
    // For example, a request to enable (1) answered with a nonzero status and byte 8 = 0 reports
    // 0. Both paths pass byte 6 as the first argument.
    if (status == 0x0000) {
      listenerManager.notifyWindDetectionStatus(data[6], (byte) this.isEnable);
    } else {
      listenerManager.notifyWindDetectionStatus(data[6], data[8]);
    }
  }
}
