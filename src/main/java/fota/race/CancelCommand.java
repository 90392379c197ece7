package fota.race;

import fota.base.StageTask;
import fota2.FotaCommand;
import valritec.FotaCancelStage;
import lorvevel.fota.FotaManager;

/** The cancel (0x1C03): FotaCancelStage. */
public class CancelCommand extends StageTask {
    public CancelCommand(FotaManager manager, boolean dualMode, byte reason) {
        super(manager, new FotaCancelStage(manager.stageDevice, dualMode, reason), FotaCommand.Cancel);
    }
}
