/*
 * Relay variant of the host audio save-status stage, with its own log tag and the relay flag set.
 */
package app.eq.stage;

import lorvevel.peq.PeqManager;

public class PeqStageHostAudioSaveStatusRelay extends PeqStageHostAudioSaveStatus
{
    public PeqStageHostAudioSaveStatusRelay(PeqManager manager) {
        super(manager);
        this.tag = "PeqStageHostAudioSaveStatusRelay";
        this.relay = true;
    }
}
