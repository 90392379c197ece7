package app.anc;

import lorvevel.anc.AncManager;
import util.ByteUtils;
import app.packet.BasePacket;
import app.packet.MmiStatus;

/**
 * Shares command id 0xe17 with SetEnvironmentDetectionStatusCommand. The first request byte, 0
 * here and 3 there, is echoed at index 7 and separates the two responses.
 */
public class WindDetectionStatusCommand extends AncStageCommand {
    public int windFlag;
    public int windLevel;

    public WindDetectionStatusCommand(AncManager ancManager) {
        super(ancManager);
        name = "AncStageGetWindDetectionStatus";
        commandId = 0xe17;
        timeoutMs = 91;
        windFlag = 0x0;
        windLevel = 0x2;
    }

    @Override
    public final void buildRequest() {
        byte[] data = {(byte) windFlag, (byte) windLevel};
        BasePacket clone = new BasePacket((byte) 0x5a, commandId, data);
        sendQueue.offer(clone);
        pendingPackets.put(name, clone);
    }

    @Override
    public final void onResponse(int i, byte[] data, byte statusCode, int i2) {
        logger.d(name, "resp packet: " + ByteUtils.toHexString(data));
        BasePacket original = pendingPackets.get(name);
        // Index 8 is read for the listener, so 9 bytes are required.
        if(i != commandId ||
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

        listener.notifyWindDetectionStatus(data[6], data[8]);
    }
}
