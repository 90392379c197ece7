package fota.command;

import fota.base.StageTask;
import fota2.FotaCommand;
import app.fota.stage.QueryStateStage;
import lorvevel.fota.FotaManager;

/** The state query (0x1C04): QueryStateStage. */
public class QueryFotaStateCommand extends StageTask {
    public QueryFotaStateCommand(FotaManager manager) {
        super(manager, new QueryStateStage(manager.stageDevice), FotaCommand.QueryState);
    }
}
