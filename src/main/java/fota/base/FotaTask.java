package fota.base;

import fota2.FotaCommand;
import fota2.FotaStatus2;

import java.util.LinkedList;

/** A stage of the older command engine (lorvevel.fota.FotaManager): ValriTec2's calls under its names. */
public interface FotaTask {
    /** What a finished stage lets the engine leave out of the stages that follow. */
    enum StageKind {
        None, All_stages, Compare_stages, Erase_stages, Program_stages, CompareErase_stages, Partner_Erase_stages,
        Single_StateUpdate_stages
    }

    boolean isWaitingResp();

    FotaCommand getStageType();

    boolean isExpectedResp(int raceId, int raceType, byte[] packet);

    boolean isStopped();

    void handleResp(int raceId, byte[] packet, int raceType);

    boolean isRespStatusSuccess();

    boolean isErrorOccurred();

    void stop();

    FotaStatus2 getErrorCode();

    String getErrorDetail();

    int getCompletedTaskCount();

    int getTotalTaskCount();

    boolean isCompleted();

    StageKind getSkipType();

    StageKind getOriginalSkipType();

    LinkedList<BaseCommand> getStagesForSkip(StageKind kind);

    void start();

    boolean isRetryUpToLimit();

    void prePoolCmdQueue();

    boolean isCmdQueueEmpty();

    int getPendingRespCount();

    byte getRespType();

    void pollCmdQueue();
}
