package fota.race;

import app.fota.stage.InquiryValriTec;
import fota.base.StageTask;
import fota.stage.TwsQueryPartitionStage;
import fota2.FotaCommand;
import lorvevel.fota.FotaManager;

/**
 * The partition query that opens a transfer (0x1C00, or 0x1C14 for both earbuds): InquiryValriTec
 * or TwsQueryPartitionStage.
 */
public class StartTransactionCommand extends StageTask {
    public StartTransactionCommand(FotaManager manager, boolean tws) {
        super(manager, tws ? new TwsQueryPartitionStage(manager.stageDevice) : new InquiryValriTec(manager.stageDevice),
                tws ? FotaCommand.TwsQueryPartition : FotaCommand.InquiryFota);
    }
}
