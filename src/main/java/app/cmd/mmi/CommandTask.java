package app.cmd.mmi;

/**
 * Lifecycle of one queued command: start it, match and handle its response, then decide on retry
 * or stop.
 */
public interface CommandTask {
    void start();
    void handleResp(int command, byte[] packet, int status);
    boolean isExpectedResp(int group, int type, byte[] payload);
    boolean isRespStatusSuccess();
    boolean doRetry();
    boolean isStopWhenFail();
    String getSimpleName();
    boolean isWaitingResp();
}
