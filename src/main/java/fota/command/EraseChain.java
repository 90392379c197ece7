package fota.command;

import fota.base.StageTask;
import fota2.FotaCommand;
import app.fota.stage.ComparePartitionStage;
import lorvevel.fota.FotaManager;

/** The partition compare (0x0431): ComparePartitionStage. */
public class EraseChain extends StageTask {
    public EraseChain(FotaManager manager) {
        super(manager, new ComparePartitionStage(manager.stageDevice), FotaCommand.ComparePartition);
    }
}
