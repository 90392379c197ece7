package fota.race;

import fota.base.StageTask;
import fota2.FotaCommand;
import fota.stage.GetVersionStage;
import lorvevel.fota.FotaManager;

/** The version query (0x1C07) of one earbud: GetVersionStage. */
public class GetVersionCommand extends StageTask {
    public GetVersionCommand(FotaManager manager, byte role) {
        super(manager, new GetVersionStage(manager.stageDevice, role), FotaCommand.GetAgentClientVersion);
    }
}
