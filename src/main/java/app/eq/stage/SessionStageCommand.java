/*
 * Behaves like SaveClientPathStage, except that its constructor sets the inherited relay flag to
 * true.
 */
package app.eq.stage;

import lorvevel.peq.PeqManager;

public class SessionStageCommand extends SaveClientPathStage {
    public SessionStageCommand(PeqManager enhancedPeq) {
        super(enhancedPeq);
        relay = true;
    }
}
