/*
 * Builds one request that applies the same lock flag to every known partition entry, then queues
 * it and stores it under the stage name. A failure while building is printed and leaves the queue
 * untouched.
 */
package app.fota.command;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import fota.BaseFotaManager;
import app.packet.BasePacket;
import stage.FileStats;

/**
 * @category Lock or unlock partitions
 */
public class LockUnlockCommand extends FileStats {

    public byte lockFlag;

    public LockUnlockCommand(BaseFotaManager phoenixMmiManager, boolean lockFlag) {
        super(phoenixMmiManager);

        this.stageName = "01_Lock_Unlock";
        // true becomes 1 and false becomes 0; this byte is repeated in each entry of the payload.
        this.lockFlag = (byte) (lockFlag ? 1 : 0);
        this.commandId = 0x430;
        this.respType = 0x5D;
    }

    @Override
    public final void genPackets() {
        BasePacket packet;
        try {
            packet = buildLockPacket();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        addPacket(packet);
    }

    public final BasePacket buildLockPacket() throws IOException {
        ByteArrayOutputStream byteArrayOutputStream1 = new ByteArrayOutputStream();

        // The layout is a count byte, then three bytes per entry: id, attribute and flag. Two
        // locked entries give seven bytes: 2, id, attribute, 1, id, attribute, 1.
        byteArrayOutputStream1.write(partitionEntries.length);
        for (int j = 0; j < partitionEntries.length; j++) {
            byte[] entry = new byte[3];
            entry[0] = partitionEntries[j].partitionId;
            entry[1] = partitionEntries[j].attribute;
            entry[2] = this.lockFlag;
            byteArrayOutputStream1.write(entry);
        }

        byte[] data1 = byteArrayOutputStream1.toByteArray();

        BasePacket packet = new BasePacket((byte) 0x5A, 0x430);
        packet.setPayload(data1);
        return packet;
    }

    public final void addPacket(BasePacket commandPacket) {
        packetQueue.offer(commandPacket);
        this.packetMap.put(stageName, commandPacket);
    }
}
