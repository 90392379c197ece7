/*
 * Queues a relay request that writes one NV item. The constructor fixes the relay ids and keeps
 * the item id and data; execute packs both into an IntPrefixedPacket that submit wraps, enqueues
 * and records in pending under the command name.
 */
package app.fota.relay;

import fota.BaseFotaManager;
import frames.IntPrefixedPacket;
import stage.FileStats;
import app.packet.BasePacket;

/**
 * Relay command that writes an NV item.
 */
public class WriteNvRelayCommand extends FileStats {
    public int nvId;
    public byte[] nvData;

    public WriteNvRelayCommand(BaseFotaManager manager, int nvId, byte[] nvData) {
        super(manager);
        name = "WriteNVRelay";
        requestId = 3329;
        requestType = 93;
        commandId = 2561;
        responseType = 91;
        hasResponse = true;
        this.nvId = nvId;
        this.nvData = nvData;
    }

    @Override
    public final void execute() {
        submit(new IntPrefixedPacket(nvId, nvData));
    }

    public final void submit(BasePacket packet) {
        packet = wrap(packet);
        queue.offer(packet);
        pending.put(name, packet);
    }
}
