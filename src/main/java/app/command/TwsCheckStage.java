package app.command;

import fota.base.StageTask;
import fota2.FotaCommand;
import fota.stage.EraseFlashStage;
import lorvevel.fota.FotaManager;

/** The erase of both earbuds' blocks (0x0432): EraseFlashStage. */
public class TwsCheckStage extends StageTask {
    public TwsCheckStage(FotaManager manager) {
        super(manager, new EraseFlashStage(manager.stageDevice), FotaCommand.TwsErasePartition);
    }
}
