/*
 * Reads a status through command 0xe17 with payload {0, 2}. This is the same command id the
 * environment setter uses, but its first byte is 0 instead of 3. A reply must be at least 9 bytes
 * long and echo windFlag at byte 7. Bytes 6 and 8 are then passed to listeners.
 */
package app.anc;

import lorvevel.anc.AncManager;
import util.ByteUtils;
import app.packet.BasePacket;
import app.packet.MmiStatus;

public class WindDetectionStatusCommand extends AncStageCommand {
    public int windFlag;
    public int windLevel;

    public WindDetectionStatusCommand(AncManager ancManager) {
        super(ancManager);
        tag = "AncStageGetWindDetectionStatus";
        commandId = 0xe17;
        packetType = 91;
        // windFlag is sent first and must come back at response index 7. windLevel is sent second.
        windFlag = 0x0;
        windLevel = 0x2;
    }

    @Override
    public final void queuePacket() {
        byte[] data = {(byte) windFlag, (byte) windLevel};
        BasePacket clone = new BasePacket((byte) 0x5a, commandId, data);
        commandQueue.offer(clone);
        packets.put(tag, clone);
    }

    @Override
    public final void onResponse(int id, byte[] data, byte statusCode, int type) {
        logger.d(tag, "resp packet: " + ByteUtils.toHexString(data));
        BasePacket original = packets.get(tag);
        if(id != commandId ||
                data.length < 9 ||
                data[7] != windFlag) {
            this.success = false;
            result = -1;
            original.setStatus(MmiStatus.NotSend);
            return;
        }
        original.setStatus(MmiStatus.Success);
        this.success = true;
        result = 0;

        listenerManager.notifyWindDetectionStatus(data[6], data[8]);
    }
}
