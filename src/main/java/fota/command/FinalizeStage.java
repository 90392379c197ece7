package fota.command;

import fota.base.StageTask;
import fota2.FotaCommand;
import app.fota.stage.WriteStage;
import lorvevel.fota.FotaManager;

/** The flash write (0x0402): WriteStage. */
public class FinalizeStage extends StageTask {
    public FinalizeStage(FotaManager manager) {
        super(manager, new WriteStage(manager.stageDevice), FotaCommand.WriteFlash);
    }
}
