package fota.command;

import fota.base.StageTask;
import fota2.FotaCommand;
import app.fota.stage.EraseStage;
import lorvevel.fota.FotaManager;

/** The erase of each 4 KiB block not yet erased (0x0404): EraseStage. */
public class ProgramStage extends StageTask {
    public ProgramStage(FotaManager manager) {
        super(manager, new EraseStage(manager.stageDevice), FotaCommand.ErasePartition);
    }
}
