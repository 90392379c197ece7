package app.fota.command;

import app.fota.relay.WriteFlashRelay;
import app.role.Role;
import fota.BaseFotaManager;
import model.FotaStage;

/** The agent's flash write (0x0402): the relay's command sent to the agent directly. */
public class RightFileTransfer extends WriteFlashRelay {
    public RightFileTransfer(BaseFotaManager manager) {
        super(manager);
        tag = "12_WriteFlash";
        vendorId = 0;
        roleId = Role.AGENT.getId();
        command = FotaStage.WriteFlash;
    }
}
