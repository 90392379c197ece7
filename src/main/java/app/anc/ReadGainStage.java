package app.anc;

import lorvevel.anc.AncManager;

/**
 * The environment detection info read as the AB1562 control queues it; the same request and reply
 * as ReadModeStage.
 */
public class ReadGainStage extends ReadModeStage {
    public ReadGainStage(AncManager ancManager) {
        super(ancManager);
    }
}
