package mmi.stage;

/**
 * A stage as mmi.MmiManager runs it: started when it becomes current, offered each response
 * while it waits, retried or stopped when it fails.
 */
public interface Stage {
    void start();

    void stop();

    boolean doRetry();

    boolean isWaitingResp();

    boolean isExpectedResp(int commandId, int type, byte[] packet);

    void handleResp(int commandId, byte[] packet, int type);

    boolean isRespStatusSuccess();

    boolean isStopWhenFail();

    String getSimpleName();
}
