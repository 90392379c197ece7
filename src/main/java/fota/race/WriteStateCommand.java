package fota.race;

import fota.base.StageTask;
import fota2.FotaCommand;
import app.fota.stage.WriteStateStage;
import lorvevel.fota.FotaManager;

/** The state write (0x1C06): WriteStateStage. */
public class WriteStateCommand extends StageTask {
    public WriteStateCommand(FotaManager manager, int state) {
        super(manager, new WriteStateStage(manager.stageDevice, state), FotaCommand.WriteState);
    }
}
