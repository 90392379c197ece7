package valritec;

import app.fota.FotaStatus2;
import scheduler.CmdPriority;

import java.util.LinkedList;

/**
 * A FOTA stage as the engines drive it: its commands, the response it waits for, and the stages
 * it lets the engine skip.
 */
public interface ValriTec2 {

    enum StageType {
        None,
        All_stages,
        Compare_stages,
        Erase_stages,
        Program_stages,
        CompareErase_stages,
        Client_Erase_stages,
        WritePartnerStateCheckIntegrity_stages,
        Sinlge_StateUpdate_stages
    }

    StageType getSkipType();

    byte getRespType();

    int getTimeoutMs();

    int getTotalTaskCount();

    int getWaitingRespCount();

    int getCompletedTaskCount();

    int getRaceId();

    String getLockerKey();

    LinkedList<ValriTec> getListeners(StageType key);

    boolean isExpectedResp(int raceId, int respType);

    byte[] getData();

    FotaStatus2 getErrorCode();

    CmdPriority getPriority();

    boolean handleResp(int raceId, byte[] packet, int raceType);

    boolean isCompleted();

    boolean isCmdQueueEmpty();

    boolean isErrorOccurred();

    boolean isRespStatusSuccess();

    boolean isStopped();

    boolean isRetryUpToLimit();

    void pollCmdQueue();

    void prePoolCmdQueue();

    void start();

    void stop();
}
