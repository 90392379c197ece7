/*
 * Declares the calls a stage exposes for running, retrying, matching and handling responses, and
 * reporting its outcome.
 */
package mmi.stage2;

public interface MmiStage {
    void run();
    boolean doRetry();

    boolean isWaitingResp();

    boolean isExpectedResp(int respType, int raceId, byte[] rawData);

    void handleResp(int respType, byte[] resp, int raceType);

    boolean isFinished();

    boolean isRespStatusSuccess();

    boolean isStopWhenFail();

    String getSimpleName();
}
