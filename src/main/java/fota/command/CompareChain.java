package fota.command;

import fota.base.StageTask;
import fota2.FotaCommand;
import app.fota.stage.EraseStatusStage;
import lorvevel.fota.FotaManager;

/** The erase-status query (0x0433), which decides the skips: EraseStatusStage. */
public class CompareChain extends StageTask {
    public CompareChain(FotaManager manager) {
        super(manager, new EraseStatusStage(manager.stageDevice), FotaCommand.GetEraseStatus);
    }
}
