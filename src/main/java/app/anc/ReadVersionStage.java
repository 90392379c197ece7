package app.anc;

import app.packet.BasePacket;
import app.packet.MmiStatus;
import lorvevel.anc.AncManager;
import util.ByteUtils;

/**
 * Reads the environment detection status: 0xe17 with type 3, the same request as
 * WindDetectionStatusCommand with type 0.
 */
public class ReadVersionStage extends AncStageCommand {
    public int environmentType = 0x03;
    public int environmentLevel = 0x02;

    public ReadVersionStage(AncManager ancManager) {
        super(ancManager);
        commandId = 0xe17;
    }

    @Override
    public final void queuePacket() {
        BasePacket clone = new BasePacket((byte) 0x5a, commandId, new byte[] {(byte) environmentType, (byte) environmentLevel});
        commandQueue.offer(clone);
        packets.put(tag, clone);
    }

    @Override
    public final void onResponse(int id, byte[] data, byte statusCode, int type) {
        logger.d(tag, "resp packet: " + ByteUtils.toHexString(data));
        BasePacket original = packets.get(tag);
        if (id != commandId || data.length < 9 || data[7] != environmentType) {
            this.success = false;
            result = -1;
            original.setStatus(MmiStatus.NotSend);
            return;
        }
        original.setStatus(MmiStatus.Success);
        this.success = true;
        result = 0;

        listenerManager.notifyEnvironmentDetectionStatus(data[6], data[8]);
    }
}
