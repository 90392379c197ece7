package app.eq.stage;

import lorvevel.peq.PeqManager;

/**
 * Starts a reset: reads the default path data, then tells the listeners, which queue the reset.
 */
public class GetEqSettingStage extends GetGroupIdxStage {
    public GetEqSettingStage(PeqManager manager) {
        super(manager);
    }

    @Override
    public void handleResponse(int commandId, byte[] payload, byte status, int type) {
        super.handleResponse(commandId, payload, status, type);
        this.callback.onBackupLoaded();
    }
}
