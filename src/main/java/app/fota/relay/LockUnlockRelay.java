/*
 * Locks or unlocks every known partition with one request under packet id 1072. The payload is the
 * partition count, then three bytes per entry: id, attribute and the lock flag. The flag is 1 when
 * built for locking and 0 for unlocking, and all entries share it.
 */
package app.fota.relay;

import fota.BaseFotaManager;
import stage.FileStats;
import app.packet.BasePacket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class LockUnlockRelay
        extends FileStats {

    public byte lockFlag;

    public LockUnlockRelay(BaseFotaManager fotaManager, boolean isLock) {
        super(fotaManager);
        tag = "01_Lock_UnlockRelay";
        // This is fixed at construction, so one instance always sends the same direction.
        lockFlag = (byte) (isLock ? 1 : 0);

        group = 3329;
        cmd = 93;
        packetId = 1072;
        respCmd = 93;
        expectsResponse = true;
    }

    @Override
    public final void execute() {
        BasePacket commandPacket = null;
        try {
            commandPacket = buildLockPacket();
        } catch (IOException e) {
            e.printStackTrace();
            // On a build failure nothing is queued or recorded in pending.
            return;
        }

        sendPacket(commandPacket);
    }

    public final void sendPacket(BasePacket commandPacket) {
        BasePacket packet = wrap(commandPacket);
        queue.offer(packet);
        pending.put(tag, packet);
    }

    public final BasePacket buildLockPacket() throws IOException {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        packet.write(partitionEntries.length);
        for (int p = 0; p < partitionEntries.length; p++) {
            // When locking, two entries give 02, id0, attr0, 01, id1, attr1, 01, which is seven
            // bytes.
            packet.write(new byte[]{partitionEntries[p].partitionId, partitionEntries[p].attribute, lockFlag});
        }
        byte[] data = packet.toByteArray();
        BasePacket commandPacket = new BasePacket((byte) 90, 1072);
        commandPacket.setPayload(data);
        return commandPacket;
    }
}
