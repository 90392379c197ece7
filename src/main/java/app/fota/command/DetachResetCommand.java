/*
 * Queues one request with no payload and marks a reset as pending; the packet goes only to the
 * queue, not to packetMap, so nothing here can find it by key.
 */
package app.fota.command;

import fota.BaseFotaManager;
import app.packet.BasePacket;
import stage.FileStats;

public class DetachResetCommand extends FileStats {

    public DetachResetCommand(BaseFotaManager phoenixMmiManager) {
        super(phoenixMmiManager);
        this.stageName = "05_DetachReset";
        this.commandId = 0x1C05;
    }

    @Override
    public final void genPackets() {
        addPacket(new BasePacket((byte) 0x5A, 0x1C05));
        pendingReset = true;
    }

    public final void addPacket(BasePacket commandPacket) {
        packetQueue.offer(commandPacket);
    }
}
