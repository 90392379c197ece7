package app.cmd.mmi;

import app.listener.MmiManager;

/**
 * KeyActionFromRam through the relay: outer 3329/93 carries the inner 2560/91 read.
 */
public class KeyActionFromRamRelay extends KeyActionFromRam {

    public KeyActionFromRamRelay(MmiManager mmManager) {
        super(mmManager);
        stageName = "MmiStageGetKeyActionFromRamRelay";
        cmdId = 3329;
        respId = 93;
        relayCmdId = 2560;
        relayRespId = 91;
        isRelay = true;
    }
}
