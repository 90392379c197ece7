package fota.race;

import fota.base.StageTask;
import fota.stage.TwsPingStage;
import fota2.FotaCommand;
import lorvevel.fota.FotaManager;

/** The ping while the update waits for its commit (0x1C1B): TwsPingStage. */
public class PingCommand extends StageTask {
    public PingCommand(FotaManager manager, byte role) {
        super(manager, new TwsPingStage(manager.stageDevice, role), FotaCommand.Ping);
    }

    /** Counts a ping sent; an answered ping resets the count. */
    public static int getNoRespCount() {
        return TwsPingStage.nextCounter();
    }

    public static void resetNoRespCount() {
        TwsPingStage.resetCounter();
    }
}
