package app.fota.command;

import app.fota.relay.ComparePartitionFSRelay;
import fota.BaseFotaManager;

import java.io.File;

/** The agent's file-system compare (0x0431): the relay's command sent to the agent directly. */
public class StatusTransfer extends ComparePartitionFSRelay {
    public StatusTransfer(BaseFotaManager manager, File file) {
        super(manager, file);
        tag = "15_ComparePartitionFS";
        vendorId = 0;
    }
}
