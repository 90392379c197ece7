/*
 * Cancels the update for the given targets with a request under packet id 7171. The payload is a
 * leading 0x07, then the target count, then one target-id and mode pair per target, all sharing
 * the same mode. The built request is also kept in a field for getPacket.
 */
package app.fota.relay;

import fota.BaseFotaManager;
import model.FotaStage;
import stage.FileStats;
import app.packet.BasePacket;

import java.io.ByteArrayOutputStream;

public class StopRelay
        extends FileStats {

    public byte[] targetIds;
    public byte mode;
    /**
     * This holds the request as execute built it, before wrap, and is null until execute runs.
     */
    public BasePacket packet;

    public StopRelay(BaseFotaManager fotaManager, byte[] targetIds, byte mode) {
        super(fotaManager);
        tag = "06_StopRelay";

        group = 3329;
        cmd = 93;
        packetId = 7171;
        respCmd = 93;
        expectsResponse = true;
        this.targetIds = targetIds;
        this.mode = mode;

        relayType = FotaStage.Cancel;
    }

    @Override
    public final void execute() {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        packet.write(0x07);
        packet.write(targetIds.length);
        // Targets {1, 2} with mode 3 give 07 02 01 03 02 03.
        for (int p = 0; p < targetIds.length; p++) {
            packet.write(targetIds[p]);
            packet.write(mode);
        }
        byte[] payload = packet.toByteArray();
        this.packet = new BasePacket((byte) 90, 7171);
        this.packet.setPayload(payload);
        sendPacket(this.packet);
    }

    public final BasePacket getPacket() {
        return packet;
    }

    public final void sendPacket(BasePacket commandPacket) {
        BasePacket packet = wrap(commandPacket);
        queue.offer(packet);
        pending.put(tag, packet);
    }
}
