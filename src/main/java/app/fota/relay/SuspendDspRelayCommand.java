/*
 * Queues a single DSP-suspend request for the FOTA relay. execute builds a Race3585Packet, and
 * submit wraps it with the inherited wrap, offers it to the shared queue and records it in pending
 * under this command's name.
 */
package app.fota.relay;

import fota.BaseFotaManager;
import stage.FileStats;
import calvivan.Race3585Packet;
import app.packet.BasePacket;

/**
 * Relay command that suspends the DSP.
 */
public class SuspendDspRelayCommand extends FileStats {

    public SuspendDspRelayCommand(BaseFotaManager manager) {
        super(manager);
        name = "SuspendDspRelay";
        requestId = 3329;
        requestType = 93;
        commandId = 3585;
        responseType = 91;
        hasResponse = true;
    }

    @Override
    public final void execute() {
        submit(new Race3585Packet());
    }

    public final void submit(BasePacket packet) {
        packet = wrap(packet);
        queue.offer(packet);
        pending.put(name, packet);
    }
}
