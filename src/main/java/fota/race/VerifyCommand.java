package fota.race;

import app.role.Role;
import fota.base.StageTask;
import fota2.FotaCommand;
import app.fota.stage.CheckIntegrityStage;
import lorvevel.fota.FotaManager;

/** The integrity check of the agent's image (0x1C01): CheckIntegrityStage. */
public class VerifyCommand extends StageTask {
    public VerifyCommand(FotaManager manager) {
        super(manager, new CheckIntegrityStage(manager.stageDevice, Role.AGENT.getId()), FotaCommand.CheckIntegrity);
    }
}
