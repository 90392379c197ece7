package fota.base;

import fota2.FotaCommand;
import fota2.FotaStatus2;
import lorvevel.fota.FotaManager;
import valritec.ValriTec;

/**
 * A command of the older engine that is one of ValriTec's stages under another name: the same
 * wire command, run by the stage on the engine's device (lorvevel.fota.StageDevice).
 */
public class StageTask extends BaseCommand {
    public final ValriTec stage;

    public StageTask(FotaManager manager, ValriTec stage, FotaCommand type) {
        super(manager);
        this.stage = stage;
        this.command = type;
        this.tag = stage.logTag;
    }

    @Override
    public final void onResponse(int raceId, byte[] packet, byte status, int raceType) {
    }

    @Override
    public final boolean isWaitingResp() {
        return stage.getWaitingRespCount() > 0;
    }

    @Override
    public final boolean isExpectedResp(int raceId, int raceType, byte[] packet) {
        return stage.isExpectedResp(raceId, raceType);
    }

    @Override
    public final boolean isStopped() {
        return stage.isStopped();
    }

    @Override
    public final void handleResp(int raceId, byte[] packet, int raceType) {
        stage.handleResp(raceId, packet, raceType);
        firstPhaseCount = ValriTec.eraseTaskCount;
        secondPhaseCount = ValriTec.writeTaskCount;
    }

    @Override
    public final boolean isRespStatusSuccess() {
        return stage.isRespStatusSuccess();
    }

    @Override
    public final boolean isErrorOccurred() {
        return stage.isErrorOccurred();
    }

    @Override
    public final void stop() {
        stage.stop();
    }

    @Override
    public final FotaStatus2 getErrorCode() {
        return toOlderCode(stage.getErrorCode());
    }

    /** An error under the older engine's numbering, which differs at the reserved codes. */
    public static FotaStatus2 toOlderCode(app.fota.FotaStatus2 error) {
        boolean shared = !error.name().startsWith("RESERVED") && error.ordinal() <= FotaStatus2.COMMIT_FAIL.ordinal();
        return shared ? FotaStatus2.values()[error.ordinal()] : FotaStatus2.ERROR_STATUS;
    }

    @Override
    public final int getCompletedTaskCount() {
        return stage.getCompletedTaskCount();
    }

    @Override
    public final int getTotalTaskCount() {
        return stage.getTotalTaskCount();
    }

    @Override
    public final boolean isCompleted() {
        return stage.isCompleted();
    }

    @Override
    public final StageKind getSkipType() {
        switch (stage.getSkipType()) {
            case Client_Erase_stages:
                return StageKind.Partner_Erase_stages;
            case Sinlge_StateUpdate_stages:
                return StageKind.Single_StateUpdate_stages;
            case WritePartnerStateCheckIntegrity_stages:
                return StageKind.None;
            default:
                return StageKind.valueOf(stage.getSkipType().name());
        }
    }

    @Override
    public final void start() {
        stage.start();
    }

    @Override
    public final boolean isRetryUpToLimit() {
        return stage.isRetryUpToLimit();
    }

    @Override
    public final void prePoolCmdQueue() {
        stage.prePoolCmdQueue();
    }

    @Override
    public final boolean isCmdQueueEmpty() {
        return stage.isCmdQueueEmpty();
    }

    @Override
    public final int getPendingRespCount() {
        return stage.getWaitingRespCount();
    }

    @Override
    public final byte getRespType() {
        return stage.getRespType();
    }

    @Override
    public final void pollCmdQueue() {
        stage.pollCmdQueue();
    }
}
