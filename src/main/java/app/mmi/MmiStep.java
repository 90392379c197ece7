/*
 * Defines one step of an MMI sequence: start it, feed it responses, and query its waiting,
 * timeout, stop-on-failure, retry and finished state.
 */
package app.mmi;

public interface MmiStep {
    void start();

    void handleResp(int commandId, byte[] payload, int status);

    boolean isWaitingResp();

    boolean isExpectedResp(int commandId, int status, byte[] payload);

    boolean isRespStatusSuccess();

    boolean isTimedOut();

    boolean isStopWhenFail();

    boolean isFinished();

    boolean doRetry();

    String getSimpleName();
}
