package app.eq.stage;

import app.packet.BasePacket;
import lorvevel.peq.PeqManager;

public class StageSaveUiExtCommand extends Command {
    public StageSaveUiExtCommand(PeqManager enhancedPeq) {
        super(enhancedPeq);
        tag = "PeqStageSaveUiExtData";
        commandCode = 0xA01;
        moduleId = 0x5B;
    }

    @Override
    public final BasePacket buildRequest() {
        // Target and payload are read from Queue2 each time the request is built.
        return createPacket(Queue2.getTargetId(), Queue2.getPayload());
    }

    @Override
    public final void onPacketReceived(int cmd, byte[] data, byte status, int src) {
        // Zero status sets succeeded; any other value sets failed, so each reply sets exactly one
        // flag.
        if (status == 0) succeeded = true;
        else failed = true;
    }
}
