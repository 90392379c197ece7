package app.eq.stage;

import app.packet.BasePacket;
import lorvevel.peq.PeqManager;

public class StageSaveUiExtCommand extends Command {
    public StageSaveUiExtCommand(PeqManager enhancedPeq) {
        super(enhancedPeq);
        tag = "PeqStageSaveUiExtData";
        commandId = 0xA01;
        responseCode = 0x5B;
    }

    @Override
    public final BasePacket buildRequest() {
        // Target and payload are read from queue each time the request is built.
        return buildPeqRequest(queue.getUiExtDataPayload(), queue.getUiExtDataKey());
    }

    @Override
    public final void handleResponse(int cmd, byte[] data, byte status, int src) {
        // Zero status sets done; any other value sets failed, so each reply sets exactly one
        // flag.
        if (status == 0) done = true;
        else failed = true;
    }
}
