/*
 * Queues a request under packet id 7173 with no payload and expects no response. Unlike the other
 * relays here it is not recorded in pending. The committed flag is set right after queueing.
 */
package app.fota.relay;

import fota.BaseFotaManager;
import stage.FileStats;
import app.packet.BasePacket;

public class DetachResetRelay
        extends FileStats {

    public DetachResetRelay(BaseFotaManager fotaManager) {
        super(fotaManager);
        tag = "05_DetachResetRelay";

        group = 3329;
        cmd = 91;
        packetId = 7173;
        respCmd = 91;
        expectsResponse = false;
    }

    @Override
    public final void execute() {
        BasePacket commandPacket = new BasePacket((byte) 90, 7173);
        sendPacket(commandPacket);
        committed = true;
    }

    public final void sendPacket(BasePacket commandPacket) {
        BasePacket packet = wrap(commandPacket);
        queue.offer(packet);
    }
}
