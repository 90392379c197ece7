package app.anc;

/**
 * One command step: start sends it, and the other methods match and judge its responses.
 */
public interface CommandTask {
  void start();

  void handleResp(int code, byte[] data, int seqNum);

  boolean isFinished();

  boolean doRetry();

  boolean isExpectedResp(int code, int flags, byte[] data);

  String getSimpleName();

  boolean isStopWhenFail();

  boolean isWaitingResp();

  boolean isRespStatusSuccess();
}
