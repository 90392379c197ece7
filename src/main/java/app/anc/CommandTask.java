/*
 * Contract for one command step: start it, match and handle responses, and query its finished,
 * waiting, success, retry and stop-on-fail state.
 */
package app.anc;

public interface CommandTask {
  void start();

  void handleResp(int id, byte[] packet, int type);

  boolean isFinished();

  boolean doRetry();

  boolean isExpectedResp(int id, int type, byte[] packet);

  String getSimpleName();

  boolean isStopWhenFail();

  boolean isWaitingResp();

  boolean isRespStatusSuccess();
}
