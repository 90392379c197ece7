package app.command;

import fota.base.StageTask;
import fota2.FotaCommand;
import fota.stage.TwsCompareStage;
import lorvevel.fota.FotaManager;

/** The partition compare of both earbuds (0x0431): TwsCompareStage. */
public class TwsEraseChain extends StageTask {
    public TwsEraseChain(FotaManager manager) {
        super(manager, new TwsCompareStage(manager.stageDevice), FotaCommand.TwsComparePartition);
    }
}
