/*
 * Request and reply handling match StageSaveUiExtCommand, with its own log tag and relay set true.
 */
package app.eq.stage;

import lorvevel.peq.PeqManager;

public class StageSaveUiExtRelayCommand extends StageSaveUiExtCommand {
    public StageSaveUiExtRelayCommand(PeqManager enhancedPeq) {
        super(enhancedPeq);
        tag = "PeqStageSaveUiExtDataRelay";
        relay = true;
    }
}
