package app.command;

import fota.base.StageTask;
import fota2.FotaCommand;
import fota.stage.TwsGetEraseStatusExtStage;
import lorvevel.fota.FotaManager;

/** The erase-status query of both earbuds (0x0433): TwsGetEraseStatusExtStage. */
public class TwsCompareChain extends StageTask {
    public TwsCompareChain(FotaManager manager) {
        super(manager, new TwsGetEraseStatusExtStage(manager.stageDevice), FotaCommand.TwsGetEraseStatus);
    }
}
