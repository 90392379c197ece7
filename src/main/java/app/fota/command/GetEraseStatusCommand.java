package app.fota.command;

import app.fota.relay.GetEraseStatusRelay;
import app.role.Role;
import fota.BaseFotaManager;
import model.FotaStage;

import java.io.InputStream;

/** The agent's erase-status query (0x0433): the relay's command sent to the agent directly. */
public class GetEraseStatusCommand extends GetEraseStatusRelay {
    public GetEraseStatusCommand(BaseFotaManager manager, InputStream source) {
        super(manager, source);
        tag = "13_GetEraseStatus";
        vendorId = 0;
        roleId = Role.AGENT.getId();
        command = FotaStage.GetEraseStatus;
    }
}
