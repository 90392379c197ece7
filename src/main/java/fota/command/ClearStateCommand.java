package fota.command;

import fota.base.StageTask;
import fota2.FotaCommand;
import app.fota.stage.StartTransactionStage;
import lorvevel.fota.FotaManager;

/** The start of the transaction (0x1C0A): StartTransactionStage. */
public class ClearStateCommand extends StageTask {
    public ClearStateCommand(FotaManager manager) {
        super(manager, new StartTransactionStage(manager.stageDevice), FotaCommand.StartTranscation);
    }
}
