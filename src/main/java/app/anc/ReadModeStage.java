package app.anc;

import app.packet.BasePacket;
import app.packet.MmiStatus;
import lorvevel.anc.AncManager;
import lorvevel.data.EnvironmentDetectionData;
import util.ByteUtils;

/**
 * Reads the environment detection info: 0xe15 with type 3, the same request as WindInfoCommand
 * with type 2. The reply carries what the device's 0xe15 notification of type 3 carries, one byte
 * further on (after the status byte).
 */
public class ReadModeStage extends AncStageCommand {
    public int environmentInfoType = 0x03;

    public ReadModeStage(AncManager ancManager) {
        super(ancManager);
        commandId = 0xe15;
    }

    @Override
    public final void queuePacket() {
        BasePacket clone = new BasePacket((byte) 0x5a, commandId, new byte[] {(byte) environmentInfoType});
        commandQueue.offer(clone);
        packets.put(tag, clone);
    }

    @Override
    public final void onResponse(int id, byte[] data, byte statusCode, int type) {
        logger.d(tag, "resp packet: " + ByteUtils.toHexString(data));
        BasePacket original = packets.get(tag);
        if (id != commandId || data.length < 17 || data[7] != environmentInfoType) {
            this.success = false;
            result = -1;
            original.setStatus(MmiStatus.NotSend);
            return;
        }
        original.setStatus(MmiStatus.Success);
        this.success = true;
        result = 0;

        // Two levels in hundredths, a type byte, then one value per earbud, all little-endian.
        listenerManager.notifyEnvironmentDetectionInfo(new EnvironmentDetectionData(data[12],
                ByteUtils.toShort(data[9], data[8]) / 100.0, ByteUtils.toShort(data[11], data[10]) / 100.0,
                ByteUtils.toShort(data[14], data[13]), ByteUtils.toShort(data[16], data[15])));
    }
}
