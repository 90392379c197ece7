/*
 * UI data load stage with the relay flag set; all other behaviour comes from its parent.
 */
package app.eq.stage;

import lorvevel.peq.PeqManager;

public class PeqStageLoadUiDataRelay extends PeqStageLoadUiData
{
    public PeqStageLoadUiDataRelay(PeqManager manager, byte[] payload)
    {
        super(manager, payload);
        this.relay = true;
    }
}
