/*
 * Requests information with command 0xe15 and a single-byte payload of 2. The stored request is
 * marked Success or NotSend from the reply. A reply is accepted when it is at least 13 bytes long
 * and echoes the 2 at byte 7. Bytes 8, 9 and 12 are then packed into a three-byte array for
 * listeners, with byte 6 passed alongside.
 */
package app.anc;

import lorvevel.anc.AncManager;
import util.ByteUtils;
import app.packet.BasePacket;
import app.packet.MmiStatus;

public class WindInfoCommand extends AncStageCommand {
    public int windInfoType;

    public WindInfoCommand(AncManager ancManager) {
        super(ancManager);
        tag = "AncStageGetWindInfo";
        commandId = 0xe15;
        packetType = 91;
        windInfoType = 0x2;
    }

    @Override
    public final void queuePacket() {
        byte[] data = {(byte) windInfoType};
        BasePacket clone = new BasePacket((byte) 0x5a, commandId, data);
        commandQueue.offer(clone);
        packets.put(tag, clone);
    }

    @Override
    public final void onResponse(int id, byte[] data, byte statusCode, int type) {
        logger.d(tag, "resp packet: " + ByteUtils.toHexString(data));
        BasePacket original = packets.get(tag);
        // index 12 is read below, so the packet must hold at least 13 bytes
        if(id != commandId ||
                data.length < 13 ||
                data[7] != windInfoType) {
            this.success = false;
            result = -1;
            original.setStatus(MmiStatus.NotSend);
            return;
        }
        // Bytes 10 and 11 are skipped. The output holds, in order, byte 8, byte 9 and byte 12.
        byte[] output = {data[8], data[9], data[12]};
        original.setStatus(MmiStatus.Success);
        this.success = true;
        result = 0;

        listenerManager.notifyWindInfo(data[6], output);
    }
}
