/*
 * Builds one relay request that puts the same state value on every partition in the shared
 * FileStats.partitions list. It then wraps, enqueues and records that request in pending, as the
 * other relay commands do. The whole payload is assembled before anything is queued.
 */
package app.fota.relay;

import util.ByteUtils;
import fota.BaseFotaManager;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import stage.FileStats;
import app.packet.BasePacket;

/**
 * Relay command that writes the state value for every entry of the partitions list.
 */
public class WriteStateRelayCommand extends FileStats {
    public int stateValue;

    public WriteStateRelayCommand(BaseFotaManager manager, int stateValue) {
        super(manager);
        name = "WriteStateRelay";
        requestId = 3329;
        requestType = 93;
        commandId = 7174;
        responseType = 93;
        hasResponse = true;
        this.stateValue = stateValue;
    }

    @Override
    public final void execute() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The leading count byte goes through write(int), which keeps only the low 8 bits, so the
        // partition count must fit in one byte.
        bos.write(FileStats.partitions.length);
        // Each entry is the partition id byte followed by the state as two bytes; with two
        // partitions the payload is 1 + 2 × 3 = 7 bytes.
        for (int i = 0; i < FileStats.partitions.length; i++) {
            bos.write(FileStats.partitions[i].partitionId);
            try {
                // The cast keeps only the low 16 bits of stateValue. If this write fails, execute
                // returns and nothing is submitted.
                bos.write(ByteUtils.shortToBytes((short) stateValue));
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }
        byte[] payload = bos.toByteArray();
        BasePacket packet = new BasePacket((byte) 90, 7174, payload);
        submit(packet);
    }

    public final void submit(BasePacket packet) {
        packet = wrap(packet);
        queue.offer(packet);
        pending.put(name, packet);
    }
}
