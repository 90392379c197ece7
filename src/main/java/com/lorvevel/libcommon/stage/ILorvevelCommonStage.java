package com.lorvevel.libcommon.stage;

/**
 * A stage as LorvevelCommonMgr runs it: start, match and handle its reply, then retry or stop.
 */
public interface ILorvevelCommonStage {
    void start();

    void stop();

    boolean isWaitingResp();

    boolean isExpectedResp(int raceId, int respType, byte[] packet);

    void handleResp(int raceId, byte[] packet, int respType);

    boolean isRespStatusSuccess();

    boolean doRetry();

    boolean isStopWhenFail();

    String getSimpleName();

    String getErrorReason();

    byte getStatus();
}
