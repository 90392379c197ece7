/*
 * Starts a user-triggered ANC run and hands control of it to an AncUserTriggerStateMachine.
 * queuePacket queues sub-command 0x0005 and raises the response timeout to 60 seconds. Only after
 * that does it create the state machine, so isExpectedResp and stopUserTrigger depend on
 * queuePacket having run. The state machine reports through resultListener. A result is forwarded
 * to listeners and ends the stage through owner.completeStage.
 */
package app.anc;

import lorvevel.data.AncEventData;
import app.selralia.AncUserTriggerStateMachine;
import app.selralia.ResultListener;
import app.packet.BasePacket;
import lorvevel.anc.AncManager;
import protocol.packet.PacketParser;
import util.ByteUtils;

public class AncStartUserTrigger extends AncStageCommand {
  public short subCommand =
      0x0005;
  public byte[] payload = new byte[2];

  public AncUserTriggerStateMachine stateMachine;
  /**
   * onResult forwards the data and then completes this stage under its tag; onProgress logs each
   * message and forwards it.
   */
  public ResultListener resultListener =
      new ResultListener() {
        @Override
        public void onResult(AncEventData data) {
          logger.d(tag, String.format("onResultUpdate"));
          listenerManager.notifyAncInfo(data);
          owner.completeStage(tag);
        }

        @Override
        public void onProgress(String msg) {
          logger.d(tag, msg);
          listenerManager.notifyMessage(msg);
        }
      };

  public boolean userTriggered = false;
  public boolean retryEnabled = false;
  /**
   * This is the same AncManager that is passed to super; resultListener and the state machine use
   * this field.
   */
  public AncManager owner;

  public AncStartUserTrigger(AncManager owner, boolean userTriggered, boolean retryEnabled) {
    super(owner);
    this.tag = "AncStageStartAncUserTrigger";
    this.commandId = 0x0901;
    this.packetType = 0x5B;
    this.userTriggered = userTriggered;
    this.retryEnabled = retryEnabled;
    this.owner = owner;
  }

  @Override
  public final void queuePacket() {
    byte[] header = ByteUtils.shortToBytes(subCommand);
    BasePacket packet = new BasePacket((byte) 0x5A, this.commandId, header);
    this.commandQueue.offer(packet);
    this.packets.put(this.tag, packet);

    // set rsp timeout
    ancManager.setRspTimeout(60 * 1000);

    // Built with the userTriggered and retryEnabled flags from the constructor, with
    // resultListener as its callback.
    this.stateMachine =
        new AncUserTriggerStateMachine(
            "AncUserTriggerStateMachine", owner, userTriggered, retryEnabled, resultListener);
  }

  @Override
  public final void onResponse(int id, byte[] data, byte status, int type) {
    // Responses are consumed in isExpectedResp instead, so this method only logs.
    logger.d(tag, "Not implement");
  }

  // every response is handed to the state machine; relayed ones are unwrapped first
  @Override
  public final synchronized boolean isExpectedResp(int id, int type, byte[] data) {
    if ((id == 0x0D01) && (type == 0x5D)) {
      // isRelay is a field that is rewritten on every call; the method is synchronized so the
      // value set here is the one read when unwrapping below.
      this.isRelay = true;
      // A relayed frame shorter than 9 bytes is dropped before PacketParser.getPayload is tried.
      if (data.length < 9) {
        return false;
      }
    } else {
      this.isRelay = false;
    }
    try {
      byte[] innerData = isRelay ? PacketParser.getPayload(data) : data;
      stateMachine.onReceiveData(isRelay, innerData);
    } catch (Exception e) {
      logger.e(tag, e.getMessage());
    }

    // Always returns false, even for frames the state machine used; the stage is completed by
    // resultListener instead.
    return false;
  }

  public final void stopUserTrigger() {
    // Requires queuePacket to have run first, since stateMachine stays null until then.
    stateMachine.terminateManually();
  }
}
