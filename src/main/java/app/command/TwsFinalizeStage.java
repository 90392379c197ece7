package app.command;

import fota.base.StageTask;
import fota2.FotaCommand;
import fota.stage.TwsWriteFlashStage;
import lorvevel.fota.FotaManager;

/** The flash write of both earbuds (0x0402): TwsWriteFlashStage. */
public class TwsFinalizeStage extends StageTask {
    public TwsFinalizeStage(FotaManager manager) {
        super(manager, new TwsWriteFlashStage(manager.stageDevice), FotaCommand.TwsWriteFlash);
    }
}
