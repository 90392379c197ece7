/*
 * One step of an EQ exchange: it is started, fed responses, then polled for its waiting,
 * completion, timeout and retry state.
 */
package app.eq.stage;

public interface PeqStage
{
    void start();

    boolean isWaitingResp();

    boolean isCompleted();

    boolean isTimedOut();

    boolean doRetry();

    void onResponse(int commandId, byte[] payload,
                    int status);

    String getSimpleName();
}
