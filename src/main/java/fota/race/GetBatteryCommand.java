package fota.race;

import fota.base.StageTask;
import fota2.FotaCommand;
import fota.stage.TwsGetBatteryStage;
import lorvevel.fota.FotaManager;

/** The battery query (0x0CD6) of one earbud: TwsGetBatteryStage. */
public class GetBatteryCommand extends StageTask {
    public GetBatteryCommand(FotaManager manager, byte role) {
        super(manager, new TwsGetBatteryStage(manager.stageDevice, role), FotaCommand.TwsGetBatery);
    }
}
